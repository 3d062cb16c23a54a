/*
 * Rolls the contents of a greed cache and exposes the tier-scaled figures behind it. rollCacheLoot
 * first decides a jackpot through getJackpotChance. It then multiplies the coins, the expected
 * etching count and the reputation by the jackpot multiplier, and repeats the crate loot table,
 * greedy charm and supply rolls that many times. Tiered loot tables are looked up by a name prefix
 * plus a tier number, falling back to lower tiers when one is absent. reset sets every tunable
 * value, while onLoad replaces only the missing or out-of-range ones after the file is read.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.greed.trader.GreedRewardRolls;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.LootInitialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * Data-driven Greed Cache tuning. Coins, etchings and reputation scale by crate tier; a jackpot,
 * whose odds climb with the crate's tier, multiplies the whole cache.
 */
public class GreedBoxConfig extends Config {

    /**
     * Loot table ids are this prefix followed by a tier number, such as greed_crate_3;
     * findTieredLootTable builds them through VaultMod.id.
     */
    public static final String CRATE_LOOT_TABLE_PREFIX = "greed_crate_";
    public static final String CHEST_TREASURE_LOOT_TABLE_PREFIX = "greed_chest_treasure_";

    /**
     * Unscaled coin roll; coinsFor multiplies a value from it by the crate tier and by
     * coinMultiplierPerTier.
     */
    @Expose private IntRoll baseCoins;
    /**
     * onLoad puts back 1.0 when this is zero or below, so coin counts cannot turn negative before
     * the floor of 1 in coinsFor.
     */
    @Expose private double coinMultiplierPerTier;
    @Expose private Etchings etchings;
    /**
     * getReputationRange multiplies both ends of this roll by the crate tier.
     */
    @Expose private IntRoll reputationPerCrateTier;
    @Expose private Jackpot jackpot;
    /**
     * Read only through getGreedyMealVaultXpRange and rollGreedyMealVaultXp; cache rolls in this
     * class never use it.
     */
    @Expose private IntRoll greedyMealVaultXp;
    @Expose private Supplies supplies;

    /** Etchings per crate by greed tier: {@code atTierOne + step * ((crateTier - 1) / crateTiersPerStep)}. */
    public static class Etchings {
        @Expose private double atTierOne;
        @Expose private double step;
        /**
         * onLoad puts back 2 when this is zero or negative, which keeps the integer division in
         * getEtchingsPerCrate from dividing by zero.
         */
        @Expose private int crateTiersPerStep;

        private static Etchings defaults() {
            Etchings defaults = new Etchings();
            defaults.atTierOne = 1.0;
            defaults.step = 0.5;
            defaults.crateTiersPerStep = 2;
            return defaults;
        }
    }

    /** With odds that climb by tier, the whole cache is rolled {@code multiplier} times. */
    public static class Jackpot {
        /**
         * With the defaults, tier 5 gives 0.02 + 0.005 * 4 = 0.04 before getJackpotChance clamps
         * the result to 0..1.
         */
        @Expose private double chanceAtTierOne;
        @Expose private double chancePerTier;
        /**
         * onLoad replaces zero or below with 3; rollCacheLoot uses this as the count for the
         * repeated rolls and as the scale for coins, etchings and reputation.
         */
        @Expose private int multiplier;

        private static Jackpot defaults() {
            Jackpot defaults = new Jackpot();
            defaults.chanceAtTierOne = 0.02;
            defaults.chancePerTier = 0.005;
            defaults.multiplier = 3;
            return defaults;
        }
    }

    /** A per-cache chance, climbing by tier up to a cap, of an extra pick from a loot pool. */
    public static class Supplies {
        /** Name of the loot pool a supply is rolled from. */
        @Expose private String pool;
        @Expose private double chanceAtTierOne;
        @Expose private double chancePerTier;
        @Expose private double maxChance;

        private static Supplies defaults() {
            Supplies defaults = new Supplies();
            defaults.pool = "crate_supplies";
            defaults.chanceAtTierOne = 0.03;
            defaults.chancePerTier = 0.015;
            defaults.maxChance = 0.3;
            return defaults;
        }

        /**
         * Tiers below 1 get no supplies. With the defaults, tier 5 gives 0.03 + 0.015 * 4 = 0.09,
         * and the 0.3 cap is reached at tier 19.
         */
        private double chanceAt(int crateTier) {
            if (crateTier < 1) return 0.0;
            return Math.min(this.maxChance, this.chanceAtTierOne + this.chancePerTier * (crateTier - 1));
        }
    }

    /**
     * The min and max pair returned by the range getters.
     */
    public record Range(int min, int max) {
    }

    /** The rolled cache loot. {@code jackpot} tells whether the jackpot multiplier applied. */
    public record GreedCacheLoot(List<ItemStack> rewards, boolean jackpot, int reputation) {
    }

    @Override
    public String getName() {
        return "greed/greed_box";
    }

    @Override
    protected void reset() {
        this.baseCoins = IntRoll.ofUniform(8, 12);
        this.coinMultiplierPerTier = 1.0;
        this.etchings = Etchings.defaults();
        this.reputationPerCrateTier = IntRoll.ofUniform(5, 9);
        this.jackpot = Jackpot.defaults();
        this.greedyMealVaultXp = defaultGreedyMealVaultXp();
        this.supplies = Supplies.defaults();
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        // Each check fills only a field that the file left out or set out of range, so the other
        // loaded values stay as they are.
        if (this.baseCoins == null) this.baseCoins = IntRoll.ofUniform(8, 12);
        if (this.coinMultiplierPerTier <= 0.0) this.coinMultiplierPerTier = 1.0;
        if (this.etchings == null) this.etchings = Etchings.defaults();
        // Runs after the null check above, so etchings is set by this point.
        if (this.etchings.crateTiersPerStep <= 0) this.etchings.crateTiersPerStep = Etchings.defaults().crateTiersPerStep;
        if (this.reputationPerCrateTier == null) this.reputationPerCrateTier = IntRoll.ofUniform(5, 9);
        if (this.jackpot == null) this.jackpot = Jackpot.defaults();
        if (this.jackpot.multiplier <= 0) this.jackpot.multiplier = Jackpot.defaults().multiplier;
        if (this.greedyMealVaultXp == null) this.greedyMealVaultXp = defaultGreedyMealVaultXp();
        // A missing pool name replaces the whole Supplies block, so any chances given alongside it
        // are discarded too.
        if (this.supplies == null || this.supplies.pool == null) this.supplies = Supplies.defaults();
    }

    // ===== Greedy Meal vault XP =====

    private static IntRoll defaultGreedyMealVaultXp() {
        return IntRoll.ofUniform(1_100_000, 3_300_000);
    }

    public Range getGreedyMealVaultXpRange() {
        return new Range(this.greedyMealVaultXp.getMin(), this.greedyMealVaultXp.getMax());
    }

    public int rollGreedyMealVaultXp(RandomSource random) {
        return this.greedyMealVaultXp.get(random);
    }

    // ===== Cache contents =====

    public double getEtchingsPerCrate(int crateTier) {
        // The tier is floored at 1 and whole steps are counted by integer division: with the
        // defaults, tier 6 gives (6 - 1) / 2 = 2 steps, so 1.0 + 0.5 * 2 = 2.0 etchings.
        int steps = (Math.max(1, crateTier) - 1) / this.etchings.crateTiersPerStep;
        // The clamp at 0 covers a negative atTierOne or step set in the file.
        return Math.max(0.0, this.etchings.atTierOne + this.etchings.step * steps);
    }

    public Range getCoinRange(int crateTier) {
        // Both ends go through coinsFor, the rule rollCoins uses, so the range matches what a
        // cache pays before any jackpot.
        return new Range(coinsFor(this.baseCoins.getMin(), crateTier), coinsFor(this.baseCoins.getMax(), crateTier));
    }

    public Range getReputationRange(int crateTier) {
        // With the defaults, 5 to 9 at tier 3 gives a range of 15 to 27.
        int tier = Math.max(1, crateTier);
        return new Range(
                this.reputationPerCrateTier.getMin() * tier,
                this.reputationPerCrateTier.getMax() * tier
        );
    }

    public double getJackpotChance(int crateTier) {
        return Math.min(1.0, Math.max(0.0,
                this.jackpot.chanceAtTierOne + this.jackpot.chancePerTier * (Math.max(1, crateTier) - 1)));
    }

    public int getJackpotMultiplier() {
        return this.jackpot.multiplier;
    }

    public static Optional<LootTableKey> findCrateLootTable(int crateTier) {
        return findTieredLootTable(CRATE_LOOT_TABLE_PREFIX, crateTier);
    }

    public static Optional<LootTableKey> findChestTreasureLootTable(int crateTier) {
        return findTieredLootTable(CHEST_TREASURE_LOOT_TABLE_PREFIX, crateTier);
    }

    private static Optional<LootTableKey> findTieredLootTable(String prefix, int wantedTier) {
        // Searches from the wanted tier down to tier 1 and returns the first registered table, so
        // tier 7 falls back to tier 5 when tiers 6 and 7 are absent; the result is empty when no
        // tier has a table.
        for (int tier = Math.max(1, wantedTier); tier >= 1; tier--) {
            LootTableKey key = VaultRegistry.LOOT_TABLE.getKey(VaultMod.id(prefix + tier));
            if (key != null) {
                return Optional.of(key);
            }
        }
        return Optional.empty();
    }

    /**
     * greedTier is passed on as the crate tier, and the jackpot flag and the reputation are
     * dropped.
     */
    public List<ItemStack> rollRewards(int greedTier, int playerVaultLevel, Random random) {
        return rollCacheLoot(greedTier, playerVaultLevel, random).rewards();
    }

    public GreedCacheLoot rollCacheLoot(int crateTier, int playerVaultLevel, Random random) {
        // The jackpot takes the first draw from random, so reordering these steps changes every
        // later roll for the same seed.
        boolean jackpot = random.nextDouble() < getJackpotChance(crateTier);
        int times = jackpot ? this.jackpot.multiplier : 1;

        List<ItemStack> rewards = new ArrayList<>();
        // Coins are rolled once and then multiplied: base 10 at tier 2 with multiplier 1.0 gives
        // 20, or 60 on a jackpot with the default multiplier of 3.
        addGreedCoins(rewards, rollCoins(crateTier, random) * times);
        // The etching count grows with crate tier; a fractional part is the chance of one more.
        int etchingCount = rollWholeCount(getEtchingsPerCrate(crateTier) * times, random);
        for (int i = 0; i < etchingCount; i++) {
            ItemStack etching = GreedRewardRolls.rollRandomEtching(crateTier, random);
            // A null etching is skipped, so the list can hold fewer than etchingCount etchings.
            if (etching != null) {
                rewards.add(etching);
            }
        }
        // On a jackpot, the loot table, charm and supply rolls each run multiplier times with
        // fresh draws.
        for (int i = 0; i < times; i++) {
            rewards.addAll(rollTieredLootTable(CRATE_LOOT_TABLE_PREFIX, crateTier, playerVaultLevel, random));
            // The greedy charm's cache drop shares this cache's dice.
            ModConfigs.GREEDY_CHARM.rollCacheDrop(crateTier, random).ifPresent(rewards::add);
            // An occasional supply drop beside the coins and the etchings.
            rollSupply(crateTier, playerVaultLevel, random).ifPresent(rewards::add);
        }
        // Reputation is rolled once and scaled by times, like the coins.
        return new GreedCacheLoot(rewards, jackpot, rollReputation(crateTier, random) * times);
    }

    /** The occasional supply roll: a pick from the supply pool, with a chance by tier. */
    private Optional<ItemStack> rollSupply(int crateTier, int playerVaultLevel, Random random) {
        // A draw at or above the tier's chance means no supply; below tier 1 the chance is 0, so
        // this branch always returns empty.
        if (random.nextDouble() >= this.supplies.chanceAt(crateTier)) return Optional.empty();
        // A null pick, or a stack for which m_41619_ is true, also yields empty.
        return Optional.ofNullable(GreedRewardRolls.rollPool(this.supplies.pool, crateTier, random, playerVaultLevel))
                .filter(stack -> !stack.m_41619_());
    }

    /** Rolls a fractional expected count whole: 2.4 yields 2, with the .4 as the chance of a 3rd. */
    private static int rollWholeCount(double expected, Random random) {
        // Always consumes one draw from random, even when expected is whole, because a fractional
        // part of 0 can never beat the draw.
        int whole = (int) Math.floor(expected);
        return whole + (random.nextDouble() < (expected - whole) ? 1 : 0);
    }

    /**
     * Uses the same fallback to lower tiers as the crate table, and returns an empty list when no
     * chest table exists.
     */
    public List<ItemStack> rollGreedChestTreasure(int crateTier, int playerVaultLevel, Random random) {
        return rollTieredLootTable(CHEST_TREASURE_LOOT_TABLE_PREFIX, crateTier, playerVaultLevel, random);
    }

    private static List<ItemStack> rollTieredLootTable(String prefix, int tier, int playerVaultLevel, Random random) {
        List<ItemStack> items = new ArrayList<>();
        findTieredLootTable(prefix, tier).ifPresent(key -> {
            LootTableGenerator generator = new LootTableGenerator(Version.latest(), key, 0.0F);
            // The generator gets its own random seeded from one nextLong of the shared Random, so
            // the caller's seed still decides the table's output.
            generator.generate(JavaRandom.ofInternal(random.nextLong()));
            generator.getItems().forEachRemaining(raw -> {
                // Stacks for which m_41619_ is true are skipped before the vault loot is
                // initialized for playerVaultLevel.
                if (raw.m_41619_()) return;
                // Oversized stacks are split into regular stack sizes.
                items.addAll(OverSizedItemStack.of(LootInitialization.initializeVaultLoot(raw, playerVaultLevel)).splitByStackSize());
            });
        });
        return items;
    }

    private int rollCoins(int crateTier, Random random) {
        // baseCoins is rolled with a JavaRandom seeded from the shared Random rather than with
        // that Random directly.
        return coinsFor(this.baseCoins.get(JavaRandom.ofInternal(random.nextLong())), crateTier);
    }

    public int coinsFor(int baseCoins, int crateTier) {
        // Both the tier and the result are floored at 1: base 9 at tier 3 with multiplier 1.5
        // gives round(40.5) = 41.
        return Math.max(1, (int) Math.round(baseCoins * Math.max(1, crateTier) * this.coinMultiplierPerTier));
    }

    public int rollReputation(int crateTier, Random random) {
        Range range = getReputationRange(crateTier);
        // The +1 makes max reachable; Math.max keeps the nextInt bound positive if the range is
        // inverted, in which case min is returned.
        return range.min() + random.nextInt(Math.max(1, range.max() - range.min() + 1));
    }

    public static void addGreedCoins(List<ItemStack> rewards, int total) {
        int remaining = total;
        // Splits the total into stacks of at most 64, so 150 coins become 64, 64 and 22; a total
        // of zero or below adds nothing.
        while (remaining > 0) {
            int count = Math.min(64, remaining);
            rewards.add(new ItemStack(ModItems.GREED_COIN, count));
            remaining -= count;
        }
    }
}
