package selnenor.vault.item.crystal.theme;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * No theme of the crystal's own: the vault keeps the one it was given.
 */
public class NullCrystalTheme extends CrystalTheme {
    @Override
    public Optional<Integer> getColor() {
        return Optional.empty();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return Optional.of(new CompoundTag());
    }

    @Override
    public void readNbt(CompoundTag nbt) {
    }
}
