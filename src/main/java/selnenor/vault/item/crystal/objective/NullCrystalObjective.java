/*
 * Gives a vault only the ways out, a bail objective tied to the exit portal and a death objective,
 * and nothing else. Unlike the other crystal objectives here, it sets no objective-type key and
 * does not override addText.
 */
package selnenor.vault.item.crystal.objective;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.BailObjective;
import selnenor.vault.core.vault.objective.DeathObjective;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * A crystal without an objective: the vault gets no goal from the crystal, only the ways out
 * (bailing through the exit portal, dying).
 */
public class NullCrystalObjective extends CrystalObjective {
    /**
     * A single shared instance; the private constructor keeps it the only one.
     */
    public static final NullCrystalObjective INSTANCE = new NullCrystalObjective();

    private NullCrystalObjective() {
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            objectives.add(BailObjective.create(true, ClassicPortalLogic.EXIT));
            objectives.add(DeathObjective.create(true));
        });
    }

    @Override
    public Optional<Integer> getColor(float time) {
        // No colour, where every other objective here returns one.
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
