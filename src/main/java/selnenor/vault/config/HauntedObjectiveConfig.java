/*
 * Sets rage amounts for the haunted objective per vault level and per Type: chest, ore or kill.
 * Each level entry maps a Type to a weighted list of FloatRolls. getEntry picks the entry for a
 * level through LevelEntryList.getForLevel. convertToMap then draws one roll per type by weight
 * and samples it into a HauntedValuesMap.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.objective.HauntedObjective;
import selnenor.vault.core.world.roll.FloatRoll;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class HauntedObjectiveConfig extends Config {

    @Expose
    private LevelEntryList<Entry> entries;

    @Override
    public String getName() {
        return "haunted_objective";
    }

    @Override
    protected void reset() {
        this.entries = new LevelEntryList<>();

        Map<Type, WeightedList<FloatRoll>> types = new HashMap<>();
        // Double-brace initialisation makes an anonymous WeightedList subclass per type; each type
        // gets two equally weighted uniform ranges, so CHEST rolls from either 1 to 4 or 0.5 to 3.
        types.put(Type.CHEST, new WeightedList<>() {{
            add(FloatRoll.ofUniform(1.0f, 4.0f), 1);
            add(FloatRoll.ofUniform(0.5f, 3.0f), 1);
        }});
        types.put(Type.ORE, new WeightedList<>() {{
            add(FloatRoll.ofUniform(1.0f, 4.0f), 1);
            add(FloatRoll.ofUniform(1.0f, 5.0f), 1);
        }});
        types.put(Type.KILL, new WeightedList<>() {{
            add(FloatRoll.ofUniform(3.0f, 4.0f), 1);
            add(FloatRoll.ofUniform(2.0f, 3.0f), 1);
        }});

        // A single entry at level 0 carries all three types.
        this.entries.add(
                new Entry(0, types)
        );
    }

    public LevelEntryList<Entry> getEntries() {
        return this.entries;
    }

    public Optional<Entry> getEntry(int level) {
        return this.entries.getForLevel(level);
    }

    public static class Entry implements LevelEntryList.ILevelEntry {

        @Expose
        private int level;
        @Expose
        private Map<Type, WeightedList<FloatRoll>> rageAmounts;

        public Entry(int level, Map<Type, WeightedList<FloatRoll>> rageAmounts) {
            this.level = level;
            this.rageAmounts = rageAmounts;
        }

        @Override
        public int getLevel() {
            return this.level;
        }

        public Map<Type, WeightedList<FloatRoll>> getRageAmounts() {
            return rageAmounts;
        }

        /**
         * A missing type yields WeightedList.empty() rather than null.
         */
        public WeightedList<FloatRoll> getRageAmounts(Type type) {
            return this.rageAmounts.getOrDefault(type, WeightedList.empty());
        }

        /**
         * Each call draws fresh values, and only types present in rageAmounts get a key. For each
         * type it picks a FloatRoll by weight and samples it with the same source. If nothing is
         * picked, a constant roll of 1.0 is used instead, so that type still gets a value.
         */
        public HauntedObjective.HauntedValuesMap convertToMap(RandomSource source) {
            HauntedObjective.HauntedValuesMap map = new HauntedObjective.HauntedValuesMap();

            for (Map.Entry<Type, WeightedList<FloatRoll>> entry : this.rageAmounts.entrySet()) {
                map.put(entry.getKey(), entry.getValue().getRandom(source).orElse(FloatRoll.ofConstant(1.0F)).get(source));
            }

            return map;
        }
    }

    public enum Type {
        CHEST,
        ORE,
        KILL
    }

}
