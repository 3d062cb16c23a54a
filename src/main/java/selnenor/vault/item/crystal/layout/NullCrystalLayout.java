package selnenor.vault.item.crystal.layout;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * No layout of the crystal's own: the vault keeps the one it was made with.
 */
public class NullCrystalLayout extends CrystalLayout {
    @Override
    public Optional<CompoundTag> writeNbt() {
        return Optional.of(new CompoundTag());
    }

    @Override
    public void readNbt(CompoundTag nbt) {
    }
}
