/*
 * Attaches one HorderushPlayerData to its holder under the HORDERUSH_DATA capability and saves it
 * as a single int tag through that data's save and load.
 */
package selnenor.vault.core.vault.challenge.horderush;

import selnenor.vault.init.ModCapabilities;

import net.minecraft.core.Direction;
import net.minecraft.nbt.IntTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;

public class HorderushCapabilityProvider implements ICapabilityProvider, INBTSerializable<IntTag> {
    private final HorderushPlayerData data = new HorderushPlayerData();

    public HorderushCapabilityProvider() {
    }

    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Any other capability gets an empty optional; each call wraps the same data object in a
        // new optional.
        return cap == ModCapabilities.HORDERUSH_DATA ? LazyOptional.of(() -> data).cast() : LazyOptional.empty();
    }

    @Override
    public IntTag serializeNBT() {
        return data.save();
    }

    @Override
    public void deserializeNBT(IntTag nbt) {
        data.load(nbt);
    }
}
