/*
 * Holds the greed rush tuning read from the greed/greed_rush config and turns it into rolled
 * numbers for a running vault and for the Greed Crystal altar recipe. Per-level BarEntry rows
 * supply weighted IntRoll ranges for each bar's target and for the values of chests, coin stacks,
 * ores and mob groups. Those values then grow with completed bars and party size through the
 * getters. Tier-based mob health, damage and Vault XP multipliers combine local fields with the
 * vessel fight config. Crystal ingredients are rolled per pillar, priced from the player's craft
 * count and zeroed when the world's crystal mode makes them free; onLoad must run after
 * deserialization so the boxed fields that the getters unbox are filled in.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.altar.AltarInfusionRecipe;
import selnenor.vault.altar.RequiredItems;
import selnenor.vault.config.Config;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.item.ItemOrTagResolver;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.PlayerGreedCrystalData;
import selnenor.vault.world.data.WorldSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GreedRushConfig extends Config {

    /**
     * Every greed crystal line's pool id is this prefix followed by the pillar name; rerolls strip
     * it to find the pillar again, and isGreedCrystalRecipe uses it to recognise a whole recipe.
     */
    public static final String GREED_CRYSTAL_POOL_ID_PREFIX = "greed_crystal_";

    private static final double DEFAULT_VAULT_XP_PERCENT_PER_GREED_TIER = 10.0;
    private static final double DEFAULT_TARGET_INCREASE_PER_EXTRA_PLAYER = 0.5;

    /**
     * Starting vault time in ticks; 18000 ticks is 15 minutes at the game's 20 ticks per second.
     */
    @Expose
    private int baseVaultTimeTicks = 18000;
    @Expose
    private float cashoutObjectiveProbability = 0.1F;
    @Expose
    private double targetIncreasePerBar = 0.3;
    /**
     * Boxed so onLoad can tell a key missing from the JSON from an explicit value, and fill in the
     * default 0.5 only for the missing case.
     */
    @Expose
    private Double targetIncreasePerExtraPlayer;
    /**
     * Null when absent; onLoad turns that into 0.0, which makes getMobValueMultiplier return 1.0
     * for every bar count.
     */
    @Expose
    private Double mobValueIncreasePerBar;
    /**
     * Uniform roll from 1200 to 6000 ticks, one to five minutes, before scaleTimeGainForDepth
     * shrinks it per completed bar.
     */
    @Expose
    private IntRoll timeRewardTicks = IntRoll.ofUniform(1200, 6000);
    /**
     * Per-bar factor applied to time gains; onLoad defaults it to 0.85 and scaleTimeGainForDepth
     * clamps it into the range 0 to 1.
     */
    @Expose
    private Double timeGainFalloffPerCompletedBar;
    @Expose
    private double mobHealthAtGreedTierZero = 4.0;
    /**
     * Greed tier to exact health multiplier; an entry here replaces the curve-based value in
     * getMobHealthMultiplier for that tier.
     */
    @Expose
    private Map<Integer, Double> mobHealthOverridesByGreedTier;
    @Expose
    private double mobDamageAtGreedTierZero = 1.0;
    @Expose
    private Double vaultXpPercentPerGreedTier;
    @Expose
    private double greedCrystalCostIncreasePerCraft = 0.05;
    @Expose
    private double greedCrystalMaxCostMultiplier = 6.0;
    /**
     * Pillar name to its weighted entries; each pillar yields at most one ingredient line, whose
     * pool id is GREED_CRYSTAL_POOL_ID_PREFIX plus the name.
     */
    @Expose
    private Map<String, List<GreedCrystalPillarEntry>> greedCrystalPillars = new LinkedHashMap<>();
    /**
     * Checked in iteration order by findMobGroup, so when an entity matches several predicates the
     * earlier key wins.
     */
    @Expose
    private Map<ResourceLocation, EntityPredicate> mobGroups = new LinkedHashMap<>();
    /**
     * Per-level rows; getTarget and rollSources use the row that getForLevel returns and fall back
     * to fixed values when it returns none.
     */
    @Expose
    private LevelEntryList<BarEntry> bars = new LevelEntryList<>();

    @Override
    public String getName() {
        return "greed/greed_rush";
    }

    /**
     * Repairs a freshly loaded config: absent boxed values get defaults, and health and damage
     * bases that are zero or negative fall back to 4.0 and 1.0 without error. A negative
     * per-player increase or a non-positive health override instead aborts loading with
     * IllegalStateException.
     */
    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        if (this.timeGainFalloffPerCompletedBar == null) {
            this.timeGainFalloffPerCompletedBar = 0.85;
        }
        if (this.mobValueIncreasePerBar == null) {
            this.mobValueIncreasePerBar = 0.0;
        }
        if (this.targetIncreasePerExtraPlayer == null) {
            this.targetIncreasePerExtraPlayer = DEFAULT_TARGET_INCREASE_PER_EXTRA_PLAYER;
        }

        // Checked after defaulting, so only a value actually written in the file can fail; a
        // negative value would push getPartyTargetMultiplier below 1 for larger parties.
        if (this.targetIncreasePerExtraPlayer < 0.0) {
            throw new IllegalStateException("greed/greed_rush.json: targetIncreasePerExtraPlayer can't be below 0, " + "got "
                    + this.targetIncreasePerExtraPlayer);
        }

        if (this.mobHealthAtGreedTierZero <= 0.0) {
            this.mobHealthAtGreedTierZero = 4.0;
        }
        if (this.mobDamageAtGreedTierZero <= 0.0) {
            this.mobDamageAtGreedTierZero = 1.0;
        }
        if (this.mobHealthOverridesByGreedTier == null) {
            this.mobHealthOverridesByGreedTier = defaultMobHealthOverridesByGreedTier();
        }
        // Runs on user-supplied and default maps alike; a null or non-positive multiplier for any
        // tier throws, because getMobHealthMultiplier returns override values without further
        // checks.
        requirePositiveMobHealthOverrides(this.mobHealthOverridesByGreedTier);
        if (this.vaultXpPercentPerGreedTier == null) {
            this.vaultXpPercentPerGreedTier = DEFAULT_VAULT_XP_PERCENT_PER_GREED_TIER;
        }
        // An empty map counts as absent, so a file cannot turn off every pillar by giving an empty
        // object; the four default pillars come back instead.
        if (this.greedCrystalPillars == null || this.greedCrystalPillars.isEmpty()) {
            this.greedCrystalPillars = defaultGreedCrystalPillars();
        }
    }

    /**
     * Defaults pin tier 1 to 2.0 and tier 2 to 5.0; every other tier uses the curve formula.
     */
    private static Map<Integer, Double> defaultMobHealthOverridesByGreedTier() {
        Map<Integer, Double> overrides = new LinkedHashMap<>();
        overrides.put(1, 2.0);
        overrides.put(2, 5.0);
        return overrides;
    }

    private static void requirePositiveMobHealthOverrides(Map<Integer, Double> overrides) {
        overrides.forEach((greedTier, multiplier) -> {
            if (multiplier == null || multiplier <= 0.0) {
                throw new IllegalStateException("greed/greed_rush.json: mobHealthOverridesByGreedTier needs a multiplier "
                        + "above 0 for greed tier " + greedTier + ", got " + multiplier);
            }
        });
    }

    /**
     * Each default pillar holds a single entry, so rerollGreedCrystalLine on a default line finds
     * no other candidate and returns empty. The two numbers are the unscaled bounds for
     * rollAmount.
     */
    private static Map<String, List<GreedCrystalPillarEntry>> defaultGreedCrystalPillars() {
        Map<String, List<GreedCrystalPillarEntry>> pillars = new LinkedHashMap<>();
        pillars.put("gems", List.of(new GreedCrystalPillarEntry("the_vault:gem_larimar", 600, 1000)));
        pillars.put("expensive_materials", List.of(new GreedCrystalPillarEntry("the_vault:vault_plating", 240, 400)));
        pillars.put("common_materials", List.of(new GreedCrystalPillarEntry("the_vault:driftwood", 600, 1000)));
        pillars.put("deco", List.of(new GreedCrystalPillarEntry("#the_vault:decor", 1500, 2500)));
        return pillars;
    }

    /**
     * Writes the full default config; unlike onLoad it also replaces mobGroups with three
     * predicates and bars with one row at level 0.
     */
    @Override
    protected void reset() {
        this.baseVaultTimeTicks = 18000;
        this.cashoutObjectiveProbability = 0.1F;
        this.targetIncreasePerBar = 0.3;
        this.targetIncreasePerExtraPlayer = DEFAULT_TARGET_INCREASE_PER_EXTRA_PLAYER;
        this.mobValueIncreasePerBar = 0.0;
        this.timeRewardTicks = IntRoll.ofUniform(1200, 6000);
        this.timeGainFalloffPerCompletedBar = 0.85;
        this.mobHealthAtGreedTierZero = 4.0;
        this.mobHealthOverridesByGreedTier = defaultMobHealthOverridesByGreedTier();
        this.mobDamageAtGreedTierZero = 1.0;
        this.vaultXpPercentPerGreedTier = DEFAULT_VAULT_XP_PERCENT_PER_GREED_TIER;
        this.greedCrystalCostIncreasePerCraft = 0.05;
        this.greedCrystalMaxCostMultiplier = 6.0;
        this.greedCrystalPillars = defaultGreedCrystalPillars();
        this.mobGroups = new LinkedHashMap<>();
        this.mobGroups.put(VaultMod.id("horde_mobs"), EntityPredicate.of("@the_vault:horde", true).orElseThrow());
        this.mobGroups.put(VaultMod.id("tank_mobs"), EntityPredicate.of("@the_vault:tank", true).orElseThrow());
        this.mobGroups.put(VaultMod.id("assassin_mobs"), EntityPredicate.of("@the_vault:assassin", true).orElseThrow());
        this.bars = new LevelEntryList<>();
        // In this default row the chest and ore lists pair a narrow range weighted 19 with a high
        // range weighted 1, so about one roll in twenty lands high. The target and the coin stack
        // list, which rolls only 1 to 2, each have a single range.
        this.bars.add(new BarEntry(
                0,
                new WeightedList<IntRoll>().add(IntRoll.ofUniform(1406, 1719), 1),
                new WeightedList<IntRoll>().add(IntRoll.ofUniform(2, 7), 19).add(IntRoll.ofUniform(9, 18), 1),
                new WeightedList<IntRoll>().add(IntRoll.ofUniform(4, 22), 19).add(IntRoll.ofUniform(30, 50), 1),
                new WeightedList<IntRoll>().add(IntRoll.ofUniform(4, 22), 19).add(IntRoll.ofUniform(30, 50), 1),
                new WeightedList<IntRoll>().add(IntRoll.ofUniform(4, 22), 19).add(IntRoll.ofUniform(30, 50), 1),
                new WeightedList<IntRoll>().add(IntRoll.ofUniform(1, 2), 1),
                new WeightedList<IntRoll>().add(IntRoll.ofUniform(4, 22), 19).add(IntRoll.ofUniform(30, 50), 1),
                List.of(
                        new MobGroupRolls(VaultMod.id("horde_mobs"),
                                new WeightedList<IntRoll>().add(IntRoll.ofUniform(2, 7), 19)
                                        .add(IntRoll.ofUniform(9, 18), 1)),
                        new MobGroupRolls(VaultMod.id("tank_mobs"),
                                new WeightedList<IntRoll>().add(IntRoll.ofUniform(4, 22), 1)),
                        new MobGroupRolls(VaultMod.id("assassin_mobs"),
                                new WeightedList<IntRoll>().add(IntRoll.ofUniform(4, 22), 1))
                )
        ));
    }

    public int getBaseVaultTimeTicks() {
        return this.baseVaultTimeTicks;
    }

    public float getCashoutObjectiveProbability() {
        return this.cashoutObjectiveProbability;
    }

    /**
     * Rolls the row's target, with 1000 as the fallback given to IntRoll.rollWeighted and also
     * used when no row exists, then compounds targetIncreasePerBar per completed bar. Example:
     * base 1500, increase 0.3, 2 bars gives 1500 × 1.69 = 2535. Negative bar counts act as 0, the
     * result is never below 1, and the party multiplier is not applied here.
     */
    public int getTarget(int level, int completedBars, RandomSource random) {
        var entry = this.bars.getForLevel(level).orElse(null);
        if (entry == null) {
            return 1000;
        }

        int baseTarget = entry.roll(entry.target, random, 1000);
        double multiplier = Math.pow(1.0 + this.targetIncreasePerBar, Math.max(0, completedBars));
        return Math.max(1, (int) Math.round(baseTarget * multiplier));
    }

    /**
     * A roll below 0 clamps to 0, so a time reward never subtracts time.
     */
    public int getTimeRewardTicks(RandomSource random) {
        return Math.max(0, this.timeRewardTicks.get(random));
    }

    /**
     * Example: 3000 ticks after 2 bars at 0.85 gives 3000 × 0.7225 = 2167.5, rounded to 2168.
     * Because of the clamp, a factor above 1 cannot grow gains, and a negative one acts as 0,
     * removing all gain from the first completed bar on.
     */
    public int scaleTimeGainForDepth(int gainedTicks, int completedBars) {
        double falloff =
                Math.min(1.0, Math.max(0.0, this.timeGainFalloffPerCompletedBar));
        return Math.max(0, (int) Math.round(gainedTicks * Math.pow(falloff, Math.max(0, completedBars))));
    }

    /**
     * Mob health multiplier for a vault running at {@code activeTier}.
     * A per-tier entry from {@link #mobHealthOverridesByGreedTier} wins outright; otherwise it scales
     * {@link #mobHealthAtGreedTierZero} by the vessel fight's health curve growth to that tier.
     */
    public double getMobHealthMultiplier(int activeTier) {
        // With the defaults, tier 1 returns 2.0 even though the tier-zero base is 4.0; tier 3 has
        // no entry and gets 4.0 times the curve growth.
        Double overriddenMultiplier = this.mobHealthOverridesByGreedTier.get(activeTier);
        if (overriddenMultiplier != null) {
            return overriddenMultiplier;
        }
        return this.mobHealthAtGreedTierZero * ModConfigs.VESSEL_FIGHT.getHealthCurveGrowthToGreedTier(activeTier);
    }

    public double getVaultXpPercentPerGreedTier() {
        return this.vaultXpPercentPerGreedTier;
    }

    /** Multiplier to apply to Vault XP for a vault running at the given active greed tier. */
    public float getVaultXpMultiplier(int greedTier) {
        // Linear, not compounding: 10 percent per tier at tier 3 gives 1 + 0.1 × 3 = 1.3; tiers
        // below 0 count as 0.
        return (float) (1.0 + (this.vaultXpPercentPerGreedTier / 100.0) * Math.max(0, greedTier));
    }

    /** Mob damage multiplier, scaled by the vessel fight's damage growth to the given tier. */
    public double getMobDamageMultiplier(int activeTier) {
        // Damage has no per-tier overrides; the result is always the base times the growth the
        // fight config reports.
        return this.mobDamageAtGreedTierZero * ModConfigs.VESSEL_FIGHT.getFight().getDamageGrowthToGreedTier(activeTier);
    }

    /**
     * Each source gets its own fallback (8, 10, 12, 14, 10 and 8) and is clamped at 0. Only mob
     * group values scale with completed bars; chest, coin and ore values do not. Without a row,
     * the shared EMPTY holds zeros and an immutable empty map.
     */
    public SourceValues rollSources(int level, int completedBars, RandomSource random) {
        var entry = this.bars.getForLevel(level).orElse(null);
        if (entry == null) {
            return SourceValues.EMPTY;
        }

        return new SourceValues(
                Math.max(0, entry.roll(entry.woodenChest, random, 8)),
                Math.max(0, entry.roll(entry.livingChest, random, 10)),
                Math.max(0, entry.roll(entry.gildedChest, random, 12)),
                Math.max(0, entry.roll(entry.ornateChest, random, 14)),
                Math.max(0, entry.roll(entry.coinStacks, random, 10)),
                Math.max(0, entry.roll(entry.ores, random, 8)),
                rollMobGroupValues(entry, random, getMobValueMultiplier(completedBars))
        );
    }

    /**
     * Returns a fresh mutable map in mobRolls order; a group listed twice keeps only its last
     * roll, fallback 0 applies when a group's list yields nothing, and group ids are not checked
     * against mobGroups.
     */
    private Map<ResourceLocation, Integer> rollMobGroupValues(BarEntry entry, RandomSource random, double multiplier) {
        Map<ResourceLocation, Integer> mobGroupValues = new LinkedHashMap<>();
        if (entry.mobRolls == null) {
            return mobGroupValues;
        }

        for (MobGroupRolls mobGroupRolls : entry.mobRolls) {
            mobGroupValues.put(
                    mobGroupRolls.group,
                    scaleMobValue(entry.roll(mobGroupRolls.rolls, random, 0), multiplier)
            );
        }

        return mobGroupValues;
    }

    /**
     * mobGroups is not filled by onLoad, so a file without it reaches the null branch; an entity
     * no predicate matches also gives empty.
     */
    public Optional<ResourceLocation> findMobGroup(Entity entity) {
        if (this.mobGroups == null) {
            return Optional.empty();
        }
        return this.mobGroups.entrySet().stream()
                .filter(mobGroup -> mobGroup.getValue().test(entity))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    /**
     * Example: 0.5 per extra player and a party of 3 gives 1 + 0.5 × 2 = 2.0; a size of 0 or less
     * counts as solo and gives 1.0.
     */
    public double getPartyTargetMultiplier(int partySize) {
        return 1.0 + this.targetIncreasePerExtraPlayer * (Math.max(1, partySize) - 1);
    }

    /**
     * Compounds per bar like the target: 0.1 per bar after 3 bars gives 1.1³ = 1.331.
     */
    public double getMobValueMultiplier(int completedBars) {
        return Math.pow(1.0 + this.mobValueIncreasePerBar, Math.max(0, completedBars));
    }

    /**
     * Rounded half up and floored at 0; unlike scaleCrystalCost, a value may scale down to 0.
     */
    private int scaleMobValue(int value, double multiplier) {
        return Math.max(0, (int) Math.round(value * multiplier));
    }

    /**
     * Rolls one line per configured pillar of a Greed Crystal, each amount scaled by the
     * crafter's cost multiplier.
     *
     * <p>When the player's crystal mode makes greed crystals free, every line requires a 0 amount.
     */
    public List<RequiredItems> getGreedCrystalIngredients(ServerPlayer player, BlockPos pos) {
        // Rolling happens before the free check, so a free crystal still lists every pillar's
        // items and still draws from the random, only with 0 required.
        List<RequiredItems> ingredients = rollGreedCrystalIngredients(player);
        if (WorldSettings.get(player.m_183503_()).getCrystalMode(player).makesGreedCrystalsFree()) {
            ingredients.forEach(ingredient -> ingredient.setAmountRequired(0));
        }
        return ingredients;
    }

    private List<RequiredItems> rollGreedCrystalIngredients(ServerPlayer player) {
        double multiplier = greedCrystalCostMultiplierFor(player);
        // A fresh java.util.Random is seeded from one nextLong of f_46441_ on player.m_183503_(),
        // so each call advances that random once and rolls every pillar from the private copy.
        var random = new java.util.Random(player.m_183503_().f_46441_.nextLong());
        List<RequiredItems> ingredients = new java.util.ArrayList<>();

        // The predicate accepts every resolved entry, so a pillar contributes a line unless none
        // of its entries resolve.
        this.greedCrystalPillars.forEach((pillarName, pillarEntries) -> rollPillar(
                pillarName, pillarEntries, multiplier, random, acceptedItems -> true
        ).ifPresent(ingredients::add));

        return ingredients;
    }

    /**
     * Rerolls a single pillar line of a Greed Crystal with the player's cost multiplier. The new line
     * always accepts a different item set than {@code line}. Returns empty when it isn't a greed
     * crystal line, the pillar is unknown, or the pillar has no other resolvable entry.
     *
     * <p>When the player's crystal mode makes greed crystals free, the new line requires a 0 amount.
     */
    public Optional<RequiredItems> rerollGreedCrystalLine(ServerPlayer player, RequiredItems line) {
        // Lines from other pools are left alone; the caller gets empty and keeps the old line.
        if (!line.getPoolId().startsWith(GREED_CRYSTAL_POOL_ID_PREFIX)) return Optional.empty();

        // Example: pool id "greed_crystal_gems" gives pillar "gems"; a pillar renamed or removed
        // since the line was rolled returns empty.
        String pillarName = line.getPoolId().substring(GREED_CRYSTAL_POOL_ID_PREFIX.length());
        List<GreedCrystalPillarEntry> pillarEntries = this.greedCrystalPillars.get(pillarName);
        if (pillarEntries == null) return Optional.empty();

        // Compared as sets of Items, so order and stack counts don't matter; any entry resolving
        // to the same items is excluded, even a different entry.
        Set<Item> currentItems = RequiredItems.itemSetOf(line.getItems());
        var random = new java.util.Random(player.m_183503_().f_46441_.nextLong());
        Optional<RequiredItems> rerolled = rollPillar(
                pillarName, pillarEntries, greedCrystalCostMultiplierFor(player), random,
                // reroll to something different than the current pool
                acceptedItems -> !RequiredItems.itemSetOf(acceptedItems).equals(currentItems)
        );
        // Same free-mode rule as the full roll; the reroll is priced with the player's current
        // craft count, not the count at the original roll.
        if (WorldSettings.get(player.m_183503_()).getCrystalMode(player).makesGreedCrystalsFree()) {
            rerolled.ifPresent(rolledLine -> rolledLine.setAmountRequired(0));
        }
        return rerolled;
    }

    private double greedCrystalCostMultiplierFor(ServerPlayer player) {
        // Keyed by m_142081_() of the player; the count is only read here, never changed.
        int crystalsCrafted = PlayerGreedCrystalData.get(player.m_183503_()).getCrystalsCrafted(player.m_142081_());
        return getGreedCrystalCostMultiplier(crystalsCrafted);
    }

    /**
     * Picks one weighted entry of a pillar: the {@code allowedItems} predicate may further narrow the
     * candidates (e.g. "anything but the current pool" on a reroll). The amount is rolled from the
     * picked entry and scaled by the multiplier. Entries whose items don't resolve are skipped; an
     * error is logged when none of the pillar's entries resolve.
     */
    private Optional<RequiredItems> rollPillar(String pillarName, List<GreedCrystalPillarEntry> pillarEntries,
                                               double multiplier, java.util.Random random,
                                               Predicate<List<ItemStack>> allowedItems) {
        WeightedList<PillarCandidate> candidates = new WeightedList<>();
        // Separates two empty outcomes: no entry resolves at all, which is logged as a config
        // error, versus entries resolving but all rejected by allowedItems, which returns empty
        // silently.
        boolean anyEntryResolved = false;
        for (GreedCrystalPillarEntry entry : pillarEntries) {
            List<ItemStack> acceptedItems = entry.resolveAcceptedItems(pillarName);
            if (acceptedItems.isEmpty()) continue;
            anyEntryResolved = true;
            if (allowedItems.test(acceptedItems)) {
                // Weights come from getWeight, so an entry without a weight counts as 1.
                candidates.add(new PillarCandidate(entry, acceptedItems), entry.getWeight());
            }
        }
        if (!anyEntryResolved) {
            VaultMod.LOGGER.error("Greed crystal pillar '{}' has no valid items, " +
                    "the greed crystal recipe will miss this pillar", pillarName);
            return Optional.empty();
        }
        if (candidates.isEmpty()) {
            return Optional.empty();
        }
        return candidates.getRandom(random).map(candidate -> {
            // The amount is drawn from the same Random as the pick and then scaled; the scaled
            // amount is at least 1 before any free-mode zeroing.
            int amount = scaleCrystalCost(candidate.entry().rollAmount(random), multiplier);
            return new RequiredItems(GREED_CRYSTAL_POOL_ID_PREFIX + pillarName, candidate.acceptedItems(), amount);
        });
    }

    /**
     * Keeps each entry with its resolved stacks so the items are resolved once per roll and reused
     * for the chosen line.
     */
    private record PillarCandidate(GreedCrystalPillarEntry entry, List<ItemStack> acceptedItems) {}

    /**
     * Crystal-cost multiplier for the given number of crystals already crafted: 1.0 at the first
     * craft and increasing {@link #greedCrystalCostIncreasePerCraft} per previous craft, capped at
     * {@link #greedCrystalMaxCostMultiplier}.
     */
    public double getGreedCrystalCostMultiplier(int crystalsCrafted) {
        // Example with 0.05 per craft: 0 crafted gives 1.0, 20 gives 2.0, 100 gives 6.0, and 200
        // would be 11.0 but is capped at 6.0. Negative counts act as 0.
        return Math.min(this.greedCrystalMaxCostMultiplier,
                1.0 + Math.max(0, crystalsCrafted) * this.greedCrystalCostIncreasePerCraft);
    }

    /** Scales a rolled crystal cost by the multiplier, never below 1 item. */
    private static int scaleCrystalCost(int amount, double multiplier) {
        // Example: 800 at multiplier 1.05 gives 840; anything that would round to 0 becomes 1.
        return Math.max(1, (int) Math.round(amount * multiplier));
    }

    /**
     * A recipe counts only when it has at least one line and every line's pool id carries the
     * prefix; empty or mixed recipes do not.
     */
    public static boolean isGreedCrystalRecipe(AltarInfusionRecipe recipe) {
        List<RequiredItems> requiredItems = recipe.getRequiredItems();
        return !requiredItems.isEmpty()
                && requiredItems.stream().allMatch(required -> required.getPoolId().startsWith(GREED_CRYSTAL_POOL_ID_PREFIX));
    }

    /**
     * One weighted option within a pillar: item and items are merged, so either or both may be
     * given, and a missing weight means 1.
     */
    public static class GreedCrystalPillarEntry {

        @Expose
        private String item;
        @Expose
        private List<String> items;
        @Expose
        private int minAmount;
        @Expose
        private int maxAmount;
        @Expose
        private Integer weight;

        /**
         * Leaves items and weight null, so the entry accepts only the single item or tag and has
         * weight 1.
         */
        public GreedCrystalPillarEntry(String item, int minAmount, int maxAmount) {
            this.item = item;
            this.minAmount = minAmount;
            this.maxAmount = maxAmount;
        }

        /**
         * Resolves the configured item and items ids or tags through {@link ItemOrTagResolver}.
         * Ids that resolve to nothing are logged and skipped; duplicate items are dropped.
         */
        private List<ItemStack> resolveAcceptedItems(String pillarName) {
            List<String> itemOrTagIds = new ArrayList<>();
            if (this.item != null) {
                itemOrTagIds.add(this.item);
            }
            if (this.items != null) {
                itemOrTagIds.addAll(this.items);
            }

            Set<Item> acceptedItems = new LinkedHashSet<>();
            for (String itemOrTagId : itemOrTagIds) {
                // Resolution isn't cached, so an id that resolves to nothing is logged again every
                // time its pillar is rolled.
                List<Item> resolvedItems = ItemOrTagResolver.resolve(itemOrTagId);
                if (resolvedItems.isEmpty()) {
                    VaultMod.LOGGER.error("Greed crystal pillar '{}' references unknown item or empty tag '{}', " +
                            "skipping it", pillarName, itemOrTagId);
                }
                acceptedItems.addAll(resolvedItems);
            }
            // The LinkedHashSet keeps first-seen order while dropping an item that appears both
            // directly and through a tag.
            return acceptedItems.stream().map(ItemStack::new).toList();
        }

        private int getWeight() {
            return this.weight == null ? 1 : this.weight;
        }

        /** Rolls an amount inclusively between the configured bounds. */
        private int rollAmount(java.util.Random random) {
            // Example: bounds 600 and 1000 give nextInt(401), so 600 to 1000 inclusive. If
            // maxAmount is below minAmount the bound becomes 1 and the result is always minAmount.
            return this.minAmount + random.nextInt(Math.max(0, this.maxAmount - this.minAmount) + 1);
        }
    }

    /**
     * Rolled values for one bar's sources; mobGroups is keyed by the group ids listed in the row's
     * mobRolls.
     */
    public record SourceValues(
            int woodenChest,
            int livingChest,
            int gildedChest,
            int ornateChest,
            int coinStacks,
            int ores,
            Map<ResourceLocation, Integer> mobGroups
    ) {

        public static final SourceValues EMPTY = new SourceValues(0, 0, 0, 0, 0, 0, Map.of());
    }

    /**
     * Pairs a mob group id, meant to match a key of mobGroups, with the weighted rolls for that
     * group's value.
     */
    public static class MobGroupRolls {

        @Expose
        private ResourceLocation group;
        @Expose
        private WeightedList<IntRoll> rolls;

        public MobGroupRolls(ResourceLocation group, WeightedList<IntRoll> rolls) {
            this.group = group;
            this.rolls = rolls;
        }
    }

    /**
     * Fields absent from the JSON stay null; rollSources passes the list fields straight to roll,
     * and only mobRolls is null-checked before use.
     */
    public static class BarEntry implements LevelEntryList.ILevelEntry {

        @Expose
        private int level;
        @Expose
        private WeightedList<IntRoll> target;
        @Expose
        private WeightedList<IntRoll> woodenChest;
        @Expose
        private WeightedList<IntRoll> livingChest;
        @Expose
        private WeightedList<IntRoll> gildedChest;
        @Expose
        private WeightedList<IntRoll> ornateChest;
        @Expose
        private WeightedList<IntRoll> coinStacks;
        @Expose
        private WeightedList<IntRoll> ores;
        @Expose
        private List<MobGroupRolls> mobRolls;

        public BarEntry(
                int level,
                WeightedList<IntRoll> target,
                WeightedList<IntRoll> woodenChest,
                WeightedList<IntRoll> livingChest,
                WeightedList<IntRoll> gildedChest,
                WeightedList<IntRoll> ornateChest,
                WeightedList<IntRoll> coinStacks,
                WeightedList<IntRoll> ores,
                List<MobGroupRolls> mobRolls
        ) {
            this.level = level;
            this.target = target;
            this.woodenChest = woodenChest;
            this.livingChest = livingChest;
            this.gildedChest = gildedChest;
            this.ornateChest = ornateChest;
            this.coinStacks = coinStacks;
            this.ores = ores;
            this.mobRolls = mobRolls;
        }

        @Override
        public int getLevel() {
            return this.level;
        }

        /**
         * Single point through which every roll of a row goes to IntRoll.rollWeighted, with the
         * fallback chosen per source by the caller.
         */
        private int roll(WeightedList<IntRoll> rolls, RandomSource random, int fallback) {
            return IntRoll.rollWeighted(rolls, random, fallback);
        }
    }
}
