/*
 * Serves one EntityScaleData through Forge's capability system, answering only the ENTITY_SCALE
 * capability, and persists that same object by delegating saving and loading to its save() and
 * load().
 */
package selnenor.vault.entity.scale;

import selnenor.vault.init.ModCapabilities;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Attaches one EntityScaleData per living entity, saved as the compound its save() writes.
 */
public class EntityScaleProvider implements ICapabilityProvider, INBTSerializable<CompoundTag> {
    private final EntityScaleData data = new EntityScaleData();
    /**
     * Wraps the same data instance, so what getCapability hands out is the object that
     * serializeNBT writes and deserializeNBT fills.
     */
    private final LazyOptional<EntityScaleData> holder = LazyOptional.of(() -> this.data);

    public EntityScaleProvider() {
    }

    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // The side is ignored; any other capability gets an empty optional.
        return cap == ModCapabilities.ENTITY_SCALE ? this.holder.cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return this.data.save();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        // Loads into the existing final data object, so optionals already handed out see the
        // loaded values.
        this.data.load(nbt);
    }
}
