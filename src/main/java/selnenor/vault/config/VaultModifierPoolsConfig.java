/*
 * Holds named modifier pools and draws vault modifiers from them. Each pool id maps to level
 * entries, and each entry holds groups that pair a roll range with a weighted list of modifier
 * ids. A pool can be rolled group by group, drawn from once with all groups merged, or inspected
 * for its ids and their odds without rolling. Ids become modifiers through the modifier registry
 * only when they are drawn.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Pools of vault modifiers by id. From each vault level on, a pool is a list of groups; rolling the
 * pool rolls every group, each picking between its minimum and maximum number of modifiers from its
 * weighted list.
 */
public class VaultModifierPoolsConfig extends Config {

    @Expose
    private Map<ResourceLocation, LevelEntryList<Level>> pools;

    @Override
    public String getName() {
        return "vault_modifier_pools";
    }

    @Override
    protected void reset() {
        this.pools = new LinkedHashMap<>();
        // Every default pool is built by single, so each is one group rolled exactly once from
        // level 0 with equal weights. The default pool, for instance, gives either of its two
        // modifiers at even odds.
        this.pools.put(VaultMod.id("default"), single(0, 1, 1,
            "the_vault:more_mobs_cata", "the_vault:plentiful"));
        this.pools.put(VaultMod.id("random_negative"), single(0, 1, 1,
            "the_vault:more_mobs_cata"));
        this.pools.put(VaultMod.id("coin_cascade"), single(0, 1, 1, "the_vault:coin_cascade"));
        this.pools.put(VaultMod.id("wooden_cascade"), single(0, 1, 1, "the_vault:wooden_cascade"));
        this.pools.put(VaultMod.id("gilded_cascade"), single(0, 1, 1, "the_vault:gilded_cascade"));
        this.pools.put(VaultMod.id("living_cascade"), single(0, 1, 1, "the_vault:living_cascade"));
        this.pools.put(VaultMod.id("ornate_cascade"), single(0, 1, 1, "the_vault:ornate_cascade"));
        this.pools.put(VaultMod.id("companion_modifiers"), single(0, 1, 1,
            "the_vault:wooden_cascade", "the_vault:gilded_cascade", "the_vault:living_cascade", "the_vault:ornate_cascade",
            "the_vault:coin_cascade", "the_vault:plentiful"));
        this.pools.put(VaultMod.id("companion_temporal"), single(0, 1, 1,
            "the_vault:gilded_cascade", "the_vault:living_cascade", "the_vault:ornate_cascade"));
        this.pools.put(VaultMod.id("random_modifier"), single(0, 1, 1,
            "the_vault:plentiful", "the_vault:more_mobs_cata", "the_vault:coin_cascade"));
        this.pools.put(VaultMod.id("exotic_random_modifier"), single(0, 1, 1,
            "the_vault:wooden_cascade", "the_vault:gilded_cascade", "the_vault:living_cascade", "the_vault:ornate_cascade"));
    }

    private static LevelEntryList<Level> single(int level, int minRolls, int maxRolls, String... modifiers) {
        Group group = new Group(minRolls, maxRolls);
        for (String modifier : modifiers) {
            // Every id gets weight 1.0, so in a list of n ids each one is drawn with chance 1/n
            // per roll.
            group.modifiers.add(new ResourceLocation(modifier), 1.0);
        }
        Level entry = new Level(level);
        entry.groups.add(group);
        return LevelEntryList.of(entry);
    }

    @Override
    protected boolean isValid() {
        return this.pools != null;
    }

    /**
     * Rolls the pool for this level. Ids without a registered modifier are left out. Null for an
     * unknown pool; empty when the pool has no entry at this level.
     */
    @Nullable
    public List<VaultModifier<?>> getRandom(ResourceLocation poolId, int level, RandomSource random) {
        LevelEntryList<Level> pool = this.pools.get(poolId);
        if (pool == null) {
            // Returning null rather than an empty list tells callers the pool id is unknown, as
            // opposed to a known pool that gives nothing at this level.
            return null;
        }
        List<VaultModifier<?>> modifiers = new ArrayList<>();
        pool.getForLevel(level).ifPresent(entry -> {
            for (Group group : entry.groups) {
                // The roll count is drawn fresh for each group on each call, and that many
                // separate draws follow. A drawn id with no registered modifier adds nothing, so
                // the result can hold fewer modifiers than the rolls.
                int rolls = group.rollCount(random);
                for (int i = 0; i < rolls; i++) {
                    group.modifiers.getRandom(random)
                        .flatMap(VaultModifierRegistry::getOpt)
                        .ifPresent(modifiers::add);
                }
            }
        });
        return modifiers;
    }

    /** One modifier drawn from the pool for this level, or null when it gives none. */
    @Nullable
    public VaultModifier<?> getRandomModifier(ResourceLocation poolId, int level, RandomSource random) {
        LevelEntryList<Level> pool = this.pools.get(poolId);
        if (pool == null) {
            return null;
        }
        Optional<Level> entry = pool.getForLevel(level);
        if (entry.isEmpty()) {
            return null;
        }
        WeightedList<ResourceLocation> all = new WeightedList<>();
        // Roll counts are ignored here: the ids of all groups go into one weighted list and a
        // single draw is made.
        entry.get().groups.forEach(group -> group.modifiers.forEach(all::add));
        // Null covers an empty merged list and a drawn id with no registered modifier.
        return all.getRandom(random).flatMap(VaultModifierRegistry::getOpt).orElse(null);
    }

    /** Every modifier id the pool can give at this level, in listed order. */
    public Set<ResourceLocation> modifierIdsOf(ResourceLocation poolId, int level) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        LevelEntryList<Level> pool = this.pools.get(poolId);
        if (pool != null) {
            // Ids come from all groups, keep their order of first appearance and collapse repeats.
            // Unregistered ids are included, since the registry is never consulted here.
            pool.getForLevel(level).ifPresent(entry -> entry.groups.forEach(group -> ids.addAll(group.modifiers.keySet())));
        }
        return ids;
    }

    /**
     * The chance that one roll of the pool at this level gives the modifier at least once. Each
     * group draws independently; a group's roll count is taken as equally likely between its
     * minimum and maximum.
     */
    public double chanceOf(ResourceLocation poolId, int level, ResourceLocation modifierId) {
        LevelEntryList<Level> pool = this.pools.get(poolId);
        if (pool == null) {
            return 0.0;
        }
        Optional<Level> entry = pool.getForLevel(level);
        if (entry.isEmpty()) {
            return 0.0;
        }
        double missAll = 1.0;
        for (Group group : entry.get().groups) {
            double total = group.modifiers.getTotalWeight();
            Double weight = group.modifiers.get(modifierId);
            if (total <= 0.0 || weight == null || weight <= 0.0) {
                continue;
            }
            // This is the chance that one draw misses. For example, if the modifier has weight 1
            // out of a total of 4, weight/total is 0.25, so a draw misses with 0.75.
            double missOne = 1.0 - weight / total;
            // Clamped so a negative minimum counts as zero rolls and a maximum below the minimum
            // collapses the range to the minimum.
            int min = Math.max(0, group.minRolls);
            int max = Math.max(min, group.maxRolls);
            double miss = 0.0;
            for (int rolls = min; rolls <= max; rolls++) {
                miss += Math.pow(missOne, rolls);
            }
            // Averages the miss chance over the equally likely roll counts. With min 0, max 2 and
            // missOne 0.5, this gives (1 + 0.5 + 0.25) / 3 ≈ 0.583. Groups are independent, so
            // their miss chances multiply.
            missAll *= miss / (max - min + 1);
        }
        // Groups lacking the id or giving it no weight leave missAll at 1, so a pool that never
        // lists the modifier returns 0.
        return 1.0 - missAll;
    }

    public static class Level implements LevelEntryList.ILevelEntry {
        @Expose
        private int level;
        @Expose
        private List<Group> groups = new ArrayList<>();

        public Level(int level) {
            this.level = level;
        }

        @Override
        public int getLevel() {
            return this.level;
        }
    }

    public static class Group {
        @Expose
        private int minRolls;
        @Expose
        private int maxRolls;
        @Expose
        private WeightedList<ResourceLocation> modifiers = new WeightedList<>();

        public Group(int minRolls, int maxRolls) {
            this.minRolls = minRolls;
            this.maxRolls = maxRolls;
        }

        int rollCount(RandomSource random) {
            // Picks uniformly from minRolls to maxRolls inclusive. With 1 and 3, nextInt(3) yields
            // 0 to 2, giving 1, 2 or 3 rolls. A maximum that is not above the minimum always gives
            // minRolls.
            return this.maxRolls <= this.minRolls ? this.minRolls : this.minRolls + random.nextInt(this.maxRolls - this.minRolls + 1);
        }
    }
}
