package selnenor.vault.item.crystal.time;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * No time of the crystal's own: the vault keeps the clock it was made with.
 */
public class NullCrystalTime extends CrystalTime {
    @Override
    public Optional<CompoundTag> writeNbt() {
        return Optional.of(new CompoundTag());
    }

    @Override
    public void readNbt(CompoundTag nbt) {
    }
}
