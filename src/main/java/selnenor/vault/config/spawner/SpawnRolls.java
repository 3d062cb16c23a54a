/*
 * Shared level-banded roll tables used by the mob set and spawn profile configs. pick finds the
 * band for a level and draws one roll by weight. isValid checks the bands before they are used,
 * and pickWeighted relies on those checks.
 */
package selnenor.vault.config.spawner;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;

import java.util.List;
import java.util.Optional;

public final class SpawnRolls {

    private SpawnRolls() {}

    public static final class Band implements LevelEntryList.ILevelEntry {

        @Expose
        private int level;

        @Expose
        private List<Roll> rolls;

        @Override
        public int getLevel() {
            return this.level;
        }

        public List<Roll> rolls() {
            return this.rolls;
        }
    }

    /**
     * Valid rolls have positive weight and waves, and non-negative attempts and pause.
     */
    public static final class Roll {

        @Expose
        private int weight;

        @Expose
        private int attempts;

        @Expose
        private int waves;

        @Expose
        private int pause;

        public int weight() {
            return this.weight;
        }

        public int attempts() {
            return this.attempts;
        }

        public int waves() {
            return this.waves;
        }

        public int pause() {
            return this.pause;
        }
    }

    /**
     * Empty when no band matches the level; otherwise a roll, or an exception from pickWeighted.
     */
    public static Optional<Roll> pick(LevelEntryList<Band> bands, int level, RandomSource random) {
        return bands.getForLevel(level).map(band -> pickWeighted(band.rolls(), random));
    }

    public static boolean isValid(LevelEntryList<Band> bands) {
        if (bands == null || bands.isEmpty()) {
            return false;
        }
        for (Band band : bands) {
            if (band.rolls == null || band.rolls.isEmpty()) {
                return false;
            }
            for (Roll roll : band.rolls) {
                // These bounds are what the Roll accessors can rely on after loading.
                if (roll.weight <= 0 || roll.attempts < 0 || roll.waves <= 0 || roll.pause < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Roll pickWeighted(List<Roll> rolls, RandomSource random) {
        WeightedList<Roll> weighted = new WeightedList<>();
        rolls.forEach(roll -> weighted.add(roll, roll.weight()));
        // Throws if WeightedList returns nothing; isValid requires every band to hold at least one
        // roll, each with a positive weight.
        return weighted.getRandom(random).orElseThrow(() -> new IllegalStateException("Spawn roll band has no positive weight"));
    }
}
