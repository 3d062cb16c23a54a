package selnenor.vault.item.crystal.objective;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * A crystal without an objective: the vault gets none from the crystal.
 */
public class NullCrystalObjective extends CrystalObjective {
    public static final NullCrystalObjective INSTANCE = new NullCrystalObjective();

    private NullCrystalObjective() {
    }

    @Override
    public Optional<Integer> getColor(float time) {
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
