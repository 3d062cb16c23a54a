/*
 * Holds the bounty board settings: how many scrolls are offered, how many bounties may be active,
 * a refresh price that grows with heat, renown and reputation ranges per rarity, reward rarity
 * weights that shift with the player's BountyHunter rank, and a renown ladder of ranks. reset
 * supplies the defaults. onLoad repairs missing or non-positive values after loading, so the
 * getters can use the maps, the ladder and the endless rank without null checks. The ladder is a
 * list of ranks with their own renown costs, and every level beyond it repeats the endless rank.
 * getRenownNeededForRank, getRankForRenown and getOddsRank all switch to that rule at
 * ranks.size().
 */
package selnenor.vault.config.bounty;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.config.entry.IntRangeEntry;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.looks.LooksCategory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class BountyBoardConfig extends Config
{
    /**
     * The rarities a bounty reward can have, in order. getRarityWeights iterates this list, and
     * BountyBoardRewardsConfig.reset builds one reward list per entry.
     */
    public static final List<VaultGearRarity> REWARD_RARITIES = List.of(
        VaultGearRarity.COMMON,
        VaultGearRarity.RARE,
        VaultGearRarity.EPIC,
        VaultGearRarity.OMEGA
    );

    // Scale of the logarithmic odds growth past the end of the fixed ladder
    private static final float DEFAULT_RARITY_RANK_FALLOFF = 17.5F;
    /**
     * Renown that each level past the ladder costs by default. It must stay positive because
     * getRankForRenown divides by it.
     */
    private static final int DEFAULT_ENDLESS_RANK_COST = 150;

    @Expose private int offeredScrolls;
    @Expose private int baseActiveBounties;
    @Expose private float refreshBasePrice;
    @Expose private float refreshPriceGrowth;
    @Expose private int heatPerRefresh;
    @Expose private int heatPerAbandon;
    @Expose private int coolingPerFinishedBounty;
    @Expose private Map<VaultGearRarity, IntRangeEntry> renownRangePerRarity;
    @Expose private Map<VaultGearRarity, IntRangeEntry> reputationPerRarity;
    @Expose private Map<VaultGearRarity, Float> baseRarityWeights;
    @Expose private Map<VaultGearRarity, Float> rarityWeightChangePerRank;
    @Expose private Float rarityRankFalloff;
    @Expose private List<Rank> ranks;
    @Expose private Rank endlessRank;
    @Expose private Map<String, List<String>> flavorLinesByType;

    @Override
    public String getName()
    {
        return "bounty/board";
    }

    @Override
    protected void reset()
    {
        this.offeredScrolls = 3;
        this.baseActiveBounties = 1;
        this.refreshBasePrice = 2F;
        this.refreshPriceGrowth = 1.1F;
        this.heatPerRefresh = 1;
        this.heatPerAbandon = 1;
        this.coolingPerFinishedBounty = 1;
        this.renownRangePerRarity = defaultRenownRangePerRarity();
        this.reputationPerRarity = defaultReputationPerRarity();
        this.baseRarityWeights = rarityMap(70F, 20F, 8F, 2F);
        this.rarityWeightChangePerRank = rarityMap(-1F, 0.3F, 0.5F, 0.2F);
        this.rarityRankFalloff = DEFAULT_RARITY_RANK_FALLOFF;
        // The default ladder has two levels costing 9 and 18 renown, so every level from 3 onward
        // uses the endless rank.
        this.ranks = new ArrayList<>(List.of(
            new Rank(9, "Elytra", List.of(new ItemStack(Items.f_42741_))),
            new Rank(18, "Unidentified Artifact", List.of(new ItemStack(ModItems.UNIDENTIFIED_ARTIFACT)))
        ));
        this.endlessRank = defaultEndlessRank();
        this.flavorLinesByType = new LinkedHashMap<>();
        this.flavorLinesByType.put("vault", List.of("Someone has to do it. Why not you?"));
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance)
    {
        // Zero or negative counts and a non-positive growth factor fall back to the same values
        // reset uses.
        if (this.offeredScrolls <= 0) this.offeredScrolls = 3;
        if (this.baseActiveBounties <= 0) this.baseActiveBounties = 1;
        if (this.refreshPriceGrowth <= 0) this.refreshPriceGrowth = 1.1F;

        if (this.renownRangePerRarity == null) this.renownRangePerRarity = defaultRenownRangePerRarity();
        if (this.reputationPerRarity == null) this.reputationPerRarity = defaultReputationPerRarity();
        if (this.baseRarityWeights == null) this.baseRarityWeights = rarityMap(70F, 20F, 8F, 2F);
        // A missing per-rank change map falls back to all zeros, unlike in reset, so rarity
        // weights then stay at their base values at every rank.
        if (this.rarityWeightChangePerRank == null) this.rarityWeightChangePerRank = rarityMap(0F, 0F, 0F, 0F);
        if (this.rarityRankFalloff == null || this.rarityRankFalloff <= 0) this.rarityRankFalloff = DEFAULT_RARITY_RANK_FALLOFF;
        if (this.ranks == null) this.ranks = new ArrayList<>();
        // A non-positive endless cost is replaced because getRankForRenown divides by it and
        // getRenownNeededForRank multiplies by it.
        if (this.endlessRank == null || this.endlessRank.getRenownCost() <= 0) this.endlessRank = defaultEndlessRank();
        if (this.flavorLinesByType == null) this.flavorLinesByType = new LinkedHashMap<>();
    }

    // Rank used for every level past the fixed ladder
    private static Rank defaultEndlessRank()
    {
        return new Rank(DEFAULT_ENDLESS_RANK_COST, "Bounty Crate", List.of(new ItemStack(ModBlocks.VAULT_CRATE_BOUNTY)));
    }

    // Base renown range per rarity, applied at 'default' effort. Lower effort takes the lower half of the range, higher effort the upper half
    private static Map<VaultGearRarity, IntRangeEntry> defaultRenownRangePerRarity()
    {
        Map<VaultGearRarity, IntRangeEntry> ranges = new LinkedHashMap<>();
        ranges.put(VaultGearRarity.COMMON, new IntRangeEntry(1, 4));
        ranges.put(VaultGearRarity.RARE, new IntRangeEntry(5, 8));
        ranges.put(VaultGearRarity.EPIC, new IntRangeEntry(9, 12));
        ranges.put(VaultGearRarity.OMEGA, new IntRangeEntry(13, 16));
        return ranges;
    }

    // Base reputation range per rarity. Like renown, lower/higher effort halves into the range
    private static Map<VaultGearRarity, IntRangeEntry> defaultReputationPerRarity()
    {
        Map<VaultGearRarity, IntRangeEntry> ranges = new LinkedHashMap<>();
        ranges.put(VaultGearRarity.COMMON, new IntRangeEntry(3, 6));
        ranges.put(VaultGearRarity.RARE, new IntRangeEntry(7, 9));
        ranges.put(VaultGearRarity.EPIC, new IntRangeEntry(10, 12));
        ranges.put(VaultGearRarity.OMEGA, new IntRangeEntry(13, 20));
        return ranges;
    }

    private static Map<VaultGearRarity, Float> rarityMap(float common, float rare, float epic, float omega)
    {
        Map<VaultGearRarity, Float> map = new LinkedHashMap<>();
        map.put(VaultGearRarity.COMMON, common);
        map.put(VaultGearRarity.RARE, rare);
        map.put(VaultGearRarity.EPIC, epic);
        map.put(VaultGearRarity.OMEGA, omega);
        return map;
    }

    public int getOfferedScrolls()
    {
        return this.offeredScrolls;
    }

    public int getBaseActiveBounties()
    {
        return this.baseActiveBounties;
    }

    public int getRefreshPrice(int heat)
    {
        // Example with defaults: heat 3 gives 2 × 1.1³ = 2.662, which rounds to 3. Heat 0 gives
        // the base price of 2.
        double price = this.refreshBasePrice * this.getRefreshPriceMultiplier(heat);
        return Math.max(0, (int) Math.round(price));
    }

    public double getRefreshPriceMultiplier(int heat)
    {
        // Negative heat counts as zero, so the multiplier is 1 at no heat and compounds once per
        // point of heat.
        return Math.pow(this.refreshPriceGrowth, Math.max(0, heat));
    }

    public int getHeatPerRefresh()
    {
        return this.heatPerRefresh;
    }

    public int getHeatPerAbandon()
    {
        return this.heatPerAbandon;
    }

    public int getCoolingPerFinishedBounty()
    {
        return this.coolingPerFinishedBounty;
    }

    /**
     * Rolls renown for the given bounty rarity and effort, at least 1
     */
    public int rollRenown(VaultGearRarity rarity, int effort, RandomSource random)
    {
        // A rarity missing from the map falls back to IntRangeEntry.EMPTY, and the Math.max below
        // still lifts the roll to 1.
        IntRangeEntry range = this.renownRangePerRarity.getOrDefault(rarity, IntRangeEntry.EMPTY);
        return Math.max(1, rangeForEffort(range, effort).getRandom(random));
    }

    /**
     * Rolls reputation for the given bounty rarity and effort, at least 1
     */
    public int rollReputation(VaultGearRarity rarity, int effort, RandomSource random)
    {
        // Same lookup and floor as rollRenown, but reading the reputation ranges.
        IntRangeEntry range = this.reputationPerRarity.getOrDefault(rarity, IntRangeEntry.EMPTY);
        return Math.max(1, rangeForEffort(range, effort).getRandom(random));
    }

    // The base range narrows with effort: 1 keeps the lower half, 3 the upper half, anything else the whole range
    private static IntRangeEntry rangeForEffort(IntRangeEntry range, int effort)
    {
        return switch (effort) {
            case 1 -> range.lowerHalf();
            case 3 -> range.upperHalf();
            default -> range;
        };
    }

    /**
     * Reward rarity weights for a player on the given BountyHunter rank
     */
    public Map<VaultGearRarity, Double> getRarityWeights(int bountyHunterRank)
    {
        // Each weight is the base plus oddsRank times the per-rank change, floored at 0. With
        // defaults at rank 1 the weights are COMMON 70 − 1 = 69, RARE 20.3, EPIC 8.5 and OMEGA
        // 2.2. They are not normalised and need not sum to 100.
        double oddsRank = this.getOddsRank(bountyHunterRank);
        Map<VaultGearRarity, Double> weights = new LinkedHashMap<>();

        for (int i = 0; i < REWARD_RARITIES.size(); i++)
        {
            VaultGearRarity rarity = REWARD_RARITIES.get(i);
            double base = this.baseRarityWeights.getOrDefault(rarity, 0F);
            double change = this.rarityWeightChangePerRank.getOrDefault(rarity, 0F);
            weights.put(rarity, Math.max(0D, base + oddsRank * change));
        }

        return weights;
    }

    /**
     * Maps the player's BountyHunter rank onto the odds curve. It rises 1:1 across the fixed ladder, then
     * grows logarithmically past its end
     */
    private double getOddsRank(int bountyHunterRank)
    {
        // The ladder length is the number of configured ranks, which is 2 with defaults.
        int ladderCeiling = this.ranks.size();
        if (bountyHunterRank <= ladderCeiling)
        {
            return bountyHunterRank;
        }

        double falloff = this.rarityRankFalloff;
        // Past the ladder the curve is ceiling + f·ln(1 + extra/f), which starts with slope 1 and
        // then flattens. With defaults (2 ranks, f = 17.5), rank 20 gives 2 + 17.5·ln(1 + 18/17.5)
        // ≈ 2 + 12.38 = 14.38. That brings the COMMON weight down to about 55.6, instead of the 50
        // a linear rank would give.
        return ladderCeiling + falloff * Math.log(1 + (bountyHunterRank - ladderCeiling) / falloff);
    }

    public List<Rank> getRanks()
    {
        return this.ranks;
    }

    public Rank getEndlessRank()
    {
        return this.endlessRank;
    }

    /**
     * The level's entry: the configured rank while the ladder lasts, the endless rank afterwards
     */
    public Rank getRank(int rank)
    {
        // Levels are 1-based: level 1 is ranks.get(0), and any level above the ladder length gets
        // the endless rank.
        return rank <= this.ranks.size() ? this.ranks.get(rank - 1) : this.endlessRank;
    }

    /**
     * Total renown needed to reach the given level
     */
    public int getRenownNeededForRank(int rank)
    {
        int total = 0;
        // Sums the ladder costs of the first rank levels. With defaults, rank 1 needs 9, rank 2
        // needs 27, and rank 4 needs 27 + 2 × 150 = 327.
        for (int level = 0; level < rank && level < this.ranks.size(); level++)
        {
            total += this.ranks.get(level).getRenownCost();
        }

        // Levels past the ladder all cost the endless rank's renown
        return total + Math.max(0, rank - this.ranks.size()) * this.endlessRank.getRenownCost();
    }

    /**
     * The level a player is on, given their total renown
     */
    public int getRankForRenown(int renown)
    {
        // Walks up the ladder while the renown covers the next level's total. Once the whole
        // ladder is covered, it adds one level per full endless cost of leftover renown. With
        // defaults, 5 renown gives 0, 100 gives 2 because the 73 left over is under 150, and 200
        // gives 3.
        int rank = 0;
        while (rank < this.ranks.size() && renown >= this.getRenownNeededForRank(rank + 1))
        {
            rank++;
        }

        // Stopping inside the ladder means the next ladder level is not yet reached, so no endless
        // levels are added.
        if (rank < this.ranks.size())
        {
            return rank;
        }
        return rank + (renown - this.getRenownNeededForRank(rank)) / this.endlessRank.getRenownCost();
    }

    public List<String> getFlavorLines(String bountyType)
    {
        // Unknown bounty types get an empty list rather than null.
        return this.flavorLinesByType.getOrDefault(bountyType, List.of());
    }

    /**
     * One ladder level: its renown cost, a reward name, reward item stacks and an optional looks
     * category. No constructor sets looks, so it stays null unless it is loaded.
     */
    public static class Rank
    {
        @Expose private int renownCost;
        @Expose private String rewardName;
        @Expose private List<ItemStack> rewards;
        @Expose private LooksCategory looks;

        public Rank()
        {
        }

        public Rank(int renownCost, String rewardName, List<ItemStack> rewards)
        {
            this.renownCost = renownCost;
            this.rewardName = rewardName;
            // Copies into a new ArrayList, so an immutable input such as List.of becomes a list
            // this rank owns and can change.
            this.rewards = new ArrayList<>(rewards);
        }

        public int getRenownCost()
        {
            return this.renownCost;
        }

        public String getRewardName()
        {
            // A null name reads as an empty string, and null rewards read as an empty list in the
            // getter below.
            return this.rewardName == null ? "" : this.rewardName;
        }

        public List<ItemStack> getRewards()
        {
            return this.rewards == null ? List.of() : this.rewards;
        }

        @Nullable
        public LooksCategory getLooks()
        {
            return this.looks;
        }
    }
}
