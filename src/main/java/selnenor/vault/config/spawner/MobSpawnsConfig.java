/*
 * Holds named mob sets, each a map of weighted groups, and turns them into spawn choices. A caller
 * resolves a set by name with setOrDefault, which falls back to the default set, and then
 * pickGroup draws one group by its weight. That group supplies its spawn roll for a level through
 * SpawnRolls, and its weighted mob list through mobsAt, which expands mob families into tiers
 * using MobTierLaddersConfig. isValid checks the whole tree after loading, so the runtime
 * accessors assume non-null, non-empty groups and positive weights.
 */
package selnenor.vault.config.spawner;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import selnenor.vault.config.Config;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.wave.SpawnerMob;
import selnenor.vault.core.vault.wave.SpawnerStyle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public class MobSpawnsConfig extends Config {

    /**
     * Name of the set used when a requested set is missing; isValid requires it to be a key of
     * sets.
     */
    @Expose
    @SerializedName("default_set")
    private String defaultSet;

    /**
     * Linked map, so sets keep their file order.
     */
    @Expose
    private LinkedHashMap<String, MobSet> sets;

    public static final class MobSet {

        @Expose
        private LinkedHashMap<String, MobGroup> groups;

        /**
         * Optional; when present it is validated with a message naming this set.
         */
        @Expose
        @Nullable
        private SpawnerStyle.Layer style;

        public Map<String, MobGroup> groups() {
            return this.groups;
        }

        public Optional<SpawnerStyle.Layer> style() {
            return Optional.ofNullable(this.style);
        }
    }

    public static final class MobGroup {

        @Expose
        private int weight;

        @Expose
        private LevelEntryList<MobBand> mobs;

        /**
         * Optional per-level spawn rolls; when absent, the roll accessors return empty instead of
         * throwing.
         */
        @Expose
        private LevelEntryList<SpawnRolls.Band> spawning;

        public int weight() {
            return this.weight;
        }

        public Optional<SpawnRolls.Roll> rollSpawning(int level, RandomSource random) {
            return this.spawning == null ? Optional.empty() : SpawnRolls.pick(this.spawning, level, random);
        }

        public Optional<LevelEntryList<SpawnRolls.Band>> spawning() {
            return Optional.ofNullable(this.spawning);
        }

        /**
         * An absent spawning list gives an empty Optional, while a list with no band for the level
         * gives an Optional holding an empty list, so callers can tell the two apart.
         */
        public Optional<List<SpawnRolls.Roll>> spawningRollsAt(int level) {
            if (this.spawning == null) {
                return Optional.empty();
            }
            return Optional.of(this.spawning.getForLevel(level).map(SpawnRolls.Band::rolls).orElse(List.of()));
        }

        /**
         * Example: a band holds entity A with weight 3 and family F with weight 4, and F's rung
         * splits 0.75 to tier T1 and 0.25 to T2; the result is A=3.0, T1=3.0 and T2=1.0. Entries
         * whose NBT compare equal are summed, the output keeps first-seen order, and an unknown
         * family makes tierShares throw.
         */
        public List<SpawnerMob> mobsAt(int level, MobTierLaddersConfig ladders) {
            MobBand band = this.mobs.getForLevel(level).orElse(null);
            List<SpawnerMob> result = new ArrayList<>();
            // No band for this level yields an empty, mutable list.
            if (band == null) {
                return result;
            }
            // Direct entities keep their weight; families spread theirs over the ladder's tier shares
            Map<CompoundTag, Double> weights = new LinkedHashMap<>();
            for (MobEntry entry : band.entries) {
                if (entry.entity != null) {
                    weights.merge(MobTierLaddersConfig.entityNbt(entry.entity), (double) entry.weight, Double::sum);
                    continue;
                }
                ladders.tierShares(entry.family, level)
                    .forEach((tier, share) -> weights.merge(tier, entry.weight * share, Double::sum));
            }
            weights.forEach((entity, weight) -> result.add(new SpawnerMob(entity, weight)));
            return result;
        }
    }

    public static final class MobBand implements LevelEntryList.ILevelEntry {

        @Expose
        private int level;

        @Expose
        private List<MobEntry> entries;

        @Override
        public int getLevel() {
            return this.level;
        }
    }

    /**
     * Exactly one of family and entity is set, and the weight is positive, as isValidGroup
     * enforces.
     */
    public static final class MobEntry {

        @Expose
        private String family;

        @Expose
        private String entity;

        @Expose
        private int weight;
    }

    /**
     * Pairs the group's key with the group, so callers keep its name after the weighted draw.
     */
    public record GroupPick(String group, MobGroup mobGroup) {}

    @Override
    public String getName() {
        return "mob_spawns";
    }

    public boolean hasSet(String setName) {
        return this.sets.containsKey(setName);
    }

    /**
     * Returns empty only when neither the named set nor the default set exists.
     */
    public Optional<MobSet> setOrDefault(String setName) {
        MobSet found = this.sets.get(setName);
        return Optional.ofNullable(found != null ? found : this.sets.get(this.defaultSet));
    }

    public Map<String, MobSet> sets() {
        return this.sets;
    }

    /**
     * Each group enters the weighted list with its own weight; an empty result means no set
     * resolved or the draw returned nothing.
     */
    public Optional<GroupPick> pickGroup(String setName, RandomSource random) {
        return this.setOrDefault(setName).flatMap(set -> {
            WeightedList<GroupPick> weighted = new WeightedList<>();
            set.groups.forEach((group, mobGroup) -> weighted.add(new GroupPick(group, mobGroup), mobGroup.weight()));
            return weighted.getRandom(random);
        });
    }

    @Override
    protected boolean isValid() {
        // Structural problems return false, but the style validation and entity parsing below may
        // throw instead.
        if (this.sets == null || this.defaultSet == null || !this.sets.isEmpty() && !this.sets.containsKey(this.defaultSet)) {
            return false;
        }
        for (Map.Entry<String, MobSet> entry : this.sets.entrySet()) {
            MobSet set = entry.getValue();
            if (set.groups == null || set.groups.isEmpty()) {
                return false;
            }
            if (set.style != null) {
                set.style.validate(this.getName() + ".json set '" + entry.getKey() + "'");
            }
            for (MobGroup group : set.groups.values()) {
                if (!isValidGroup(group)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isValidGroup(MobGroup group) {
        if (group.weight <= 0 || group.mobs == null || group.mobs.isEmpty()) {
            return false;
        }
        // Spawning is optional, but when present it must pass the shared SpawnRolls checks.
        if (group.spawning != null && !SpawnRolls.isValid(group.spawning)) {
            return false;
        }
        // Family names are not checked here; an unknown one only surfaces when mobsAt calls
        // tierShares.
        for (MobBand band : group.mobs) {
            if (band.entries == null || band.entries.isEmpty()) {
                return false;
            }
            for (MobEntry entry : band.entries) {
                // Each entry must name exactly one of family or entity
                if (entry.weight <= 0 || (entry.family == null) == (entry.entity == null)) {
                    return false;
                }
                if (entry.entity != null) {
                    // Throws if the entity text cannot be parsed
                    MobTierLaddersConfig.entityNbt(entry.entity);
                }
            }
        }
        return true;
    }

    @Override
    protected void reset() {
        // A reset leaves the default name "default" and no sets.
        this.defaultSet = "default";
        this.sets = new LinkedHashMap<>();
    }
}
