/*
 * Holds the tuning for greed wagers: pillar counts, time and bar costs, the weighted pool of greed
 * offers and what each offer pays out. reset fills every field with defaults. onLoad repairs a
 * loaded file by filling missing rolls and boxed values, and by merging in any default offer
 * weights the file lacks. Callers read through getters and roll methods that floor or bound each
 * value, so a negative or out-of-range entry never reaches them unchanged. Each roll method draws
 * a fresh value from the given RandomSource on every call.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.objective.greed.GreedWager;
import selnenor.vault.core.world.roll.IntRoll;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

public class GreedWagerConfig extends Config {

    /**
     * Step that rolled time costs are snapped to in rollTimeCostTicks; it is also the smallest
     * cost that method can return.
     */
    private static final int TIME_COST_ROUNDING_TICKS = 200; // 10s
    /**
     * Shared by reset and onLoad, so a fresh config and a file missing the field end up with the
     * same share.
     */
    private static final double DEFAULT_UNBROKEN_HEALTH_SHARE = 0.5D;

    private static final int DEFAULT_UNBROKEN_BONUS_CRATES = 2;
    private static final int DEFAULT_TAXMANS_BOUNTY_CRATES = 1;
    /**
     * describeUnbrokenHealth compares against this by exact double equality, so only precisely 0.5
     * reads as half health; 0.5000001 becomes "50% health".
     */
    private static final double HALF_HEALTH_SHARE = 0.5D;

    @Expose
    private int timeWagerPillars;
    @Expose
    private int barWagerPillars;

    @Expose
    private IntRoll timeCostTicks;
    @Expose
    private IntRoll barCostPercent;
    @Expose
    private int minimumTimeLeftTicks;

    /**
     * Maps offer ids to draw weights. A weight of 0 or less keeps that offer out of rollOffer,
     * which is how a file turns one off.
     */
    @Expose
    private Map<String, Integer> offerWeights;
    @Expose
    private int maxGreedKeyOffers;

    @Expose
    private int greedCoinsPerCacheTier;
    @Expose
    private IntRoll greedReputationPerCrateTier;

    @Expose
    private double greedChestChancePerChest;
    @Expose
    private IntRoll greedChestTierBonus;

    /**
     * Boxed, like the fields below, so a file without the key loads as null and onLoad can fill
     * it; the getters unbox these and rely on that fill.
     */
    @Expose
    private Integer betPillars;
    @Expose
    private IntRoll betTargetBars;
    @Expose
    private Double betPillarChance;

    @Expose
    private IntRoll greedySparksPerOffer;

    @Expose
    private Double unbrokenHealthShare;
    @Expose
    private Integer unbrokenBonusCrates;
    @Expose
    private Integer taxmansBountyCrates;

    @Override
    public String getName() {
        return "greed/greed_wagers";
    }

    @Override
    protected void reset() {
        this.timeWagerPillars = 2;
        this.barWagerPillars = 2;

        this.timeCostTicks = IntRoll.ofUniform(1800, 3600);
        this.barCostPercent = IntRoll.ofUniform(10, 20);
        this.minimumTimeLeftTicks = 3600;

        this.offerWeights = createDefaultOfferWeights();
        this.maxGreedKeyOffers = 1;

        this.greedCoinsPerCacheTier = 15;
        this.greedReputationPerCrateTier = IntRoll.ofUniform(4, 8);

        this.greedChestChancePerChest = 0.0D;
        this.greedChestTierBonus = IntRoll.ofUniform(0, 5);

        this.betPillars = 1;
        this.betTargetBars = IntRoll.ofUniform(4, 7);
        this.betPillarChance = 0.25D;

        this.greedySparksPerOffer = IntRoll.ofUniform(2, 4);

        this.unbrokenHealthShare = DEFAULT_UNBROKEN_HEALTH_SHARE;
        this.unbrokenBonusCrates = DEFAULT_UNBROKEN_BONUS_CRATES;
        this.taxmansBountyCrates = DEFAULT_TAXMANS_BOUNTY_CRATES;
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        if (this.timeCostTicks == null) {
            this.timeCostTicks = IntRoll.ofUniform(1800, 3600);
        }
        if (this.barCostPercent == null) {
            this.barCostPercent = IntRoll.ofUniform(10, 20);
        }
        // A missing map becomes empty before the merge, so every default offer then enters at its
        // default weight. putIfAbsent leaves any weight the file already sets, including 0,
        // untouched.
        if (this.offerWeights == null) {
            this.offerWeights = new LinkedHashMap<>();
        }
        // Append any newly added offers so older configs keep their tuning and gain the new entries.
        createDefaultOfferWeights().forEach(this.offerWeights::putIfAbsent);

        if (this.greedReputationPerCrateTier == null) {
            this.greedReputationPerCrateTier = IntRoll.ofUniform(4, 8);
        }
        if (this.greedChestTierBonus == null) {
            this.greedChestTierBonus = IntRoll.ofUniform(0, 5);
        }

        if (this.betPillars == null) {
            this.betPillars = 1;
        }
        if (this.betTargetBars == null) {
            this.betTargetBars = IntRoll.ofUniform(4, 7);
        }
        if (this.betPillarChance == null) {
            this.betPillarChance = 0.25D;
        }

        if (this.greedySparksPerOffer == null) {
            this.greedySparksPerOffer = IntRoll.ofUniform(2, 4);
        }

        if (this.unbrokenHealthShare == null) {
            this.unbrokenHealthShare = DEFAULT_UNBROKEN_HEALTH_SHARE;
        }
        if (this.unbrokenBonusCrates == null) {
            this.unbrokenBonusCrates = DEFAULT_UNBROKEN_BONUS_CRATES;
        }
        if (this.taxmansBountyCrates == null) {
            this.taxmansBountyCrates = DEFAULT_TAXMANS_BOUNTY_CRATES;
        }

        // Warn about offer ids that no longer map to a known kind; they just never get offered.
        for (String offerId : this.offerWeights.keySet()) {
            // Unknown ids are only reported and stay in the map; rollOffer skips them because
            // fromId comes back empty.
            if (GreedWager.Offer.fromId(offerId).isEmpty()) {
                VaultMod.LOGGER.warn("greed_wagers.json: unknown offer '{}', it will never be offered", offerId);
            }
        }
    }

    /**
     * LinkedHashMap keeps these in insertion order. The default weights sum to 128, so before any
     * filtering greed coins and etching each get 25 in 128 (about 19.5%), and the greedy charm and
     * taxman double 5 in 128.
     */
    private static Map<String, Integer> createDefaultOfferWeights() {
        Map<String, Integer> weights = new LinkedHashMap<>();
        weights.put(GreedWager.Offer.GREED_COINS.getId(), 25);

        weights.put(GreedWager.Offer.GREED_REPUTATION.getId(), 10);
        weights.put(GreedWager.Offer.GREED_KEY.getId(), 10);
        weights.put(GreedWager.Offer.SEAL_KEY.getId(), 10);
        weights.put(GreedWager.Offer.TAXMAN_DOUBLE.getId(), 5);
        weights.put(GreedWager.Offer.ETCHING.getId(), 25);
        weights.put(GreedWager.Offer.GREEDY_CHARM.getId(), 5);

        weights.put(GreedWager.Offer.VESSEL_EFFIGY.getId(), 8);
        weights.put(GreedWager.Offer.GREEDY_RESET.getId(), 10);
        weights.put(GreedWager.Offer.UNBROKEN.getId(), 10);
        weights.put(GreedWager.Offer.TAXMANS_BOUNTY.getId(), 10);
        return weights;
    }

    // ------- time wager tuning -------
    public int getTimeWagerPillars() {
        return Math.max(0, this.timeWagerPillars);
    }

    // ------- bar wager tuning -------
    public int getBarWagerPillars() {
        return Math.max(0, this.barWagerPillars);
    }

    /**
     * Rolls the range, raises the roll to at least one step, then rounds to the nearest step. 1850
     * is 9.25 steps, rounded to 9, giving 1800. 1900 is 9.5, which Math.round takes up to 10,
     * giving 2000. 150 is raised to 200 and stays 200.
     */
    public int rollTimeCostTicks(RandomSource random) {
        int rolledTicks = Math.max(TIME_COST_ROUNDING_TICKS, this.timeCostTicks.get(random));
        return Math.round(rolledTicks / (float) TIME_COST_ROUNDING_TICKS) * TIME_COST_ROUNDING_TICKS;
    }

    /**
     * Floored at 1, so a range reaching 0 or below still costs at least one percent.
     */
    public int rollBarCostPercent(RandomSource random) {
        return Math.max(1, this.barCostPercent.get(random));
    }

    public int getMinimumTimeLeftTicks() {
        return Math.max(0, this.minimumTimeLeftTicks);
    }

    // ------- greed-only offer pool (bet and retired offers excluded) -------
    public Optional<GreedWager.Offer> rollOffer(RandomSource random, Predicate<GreedWager.Offer> allowed) {
        WeightedList<GreedWager.Offer> offers = new WeightedList<>();
        this.offerWeights.forEach((offerId, weight) -> GreedWager.Offer.fromId(offerId)
                .filter(offer -> offer != GreedWager.Offer.BET)
                .filter(offer -> !offer.isRetired())
                .filter(allowed)
                .filter(offer -> weight != null && weight > 0)
                .ifPresent(offer -> offers.add(offer, weight)));
        return offers.getRandom(random);
    }

    public int getMaxGreedKeyOffers() {
        return Math.max(0, this.maxGreedKeyOffers);
    }

    // ------- greed offer payoffs -------
    public int rollGreedReputationPerCrateTier(RandomSource random) {
        return Math.max(1, this.greedReputationPerCrateTier.get(random));
    }

    /** Lowest reputation per crate tier the roll can produce, at least 1. */
    public int getLowestGreedReputationPerCrateTier() {
        // Reads the roll's minimum instead of drawing, floored at 1 like
        // rollGreedReputationPerCrateTier: the default 4..8 gives 4, and a range starting at 0
        // gives 1.
        return Math.max(1, this.greedReputationPerCrateTier.getMin());
    }

    public int getBetPillars() {
        return Math.max(0, this.betPillars);
    }

    /** The total bar count a bet must aim for. */
    public int rollBetTargetBars(RandomSource random) {
        return Math.max(1, this.betTargetBars.get(random));
    }

    public double getBetPillarChance() {
        // Passes the chance to Mth with bounds 0 and 1, the same call getUnbrokenHealthShare uses.
        return Mth.m_14008_(this.betPillarChance, 0.0D, 1.0D);
    }

    // ------- greedy charm -------
    /** Sparks per offer, at least 1. */
    public int rollGreedySparksPerOffer(RandomSource random) {
        return Math.max(1, this.greedySparksPerOffer.get(random));
    }

    // ------- greed chest payoff -------
    public int getGreedCoinsPerCacheTier() {
        return Math.max(0, this.greedCoinsPerCacheTier);
    }

    /**
     * Only bounded below; a value above 1 is returned unchanged.
     */
    public double getGreedChestChancePerChest() {
        return Math.max(0D, this.greedChestChancePerChest);
    }

    /**
     * Share of max health restored by the unbroken offer, clamped to [0, 1]. Defaults to 50%.
     */
    public double getUnbrokenHealthShare() {
        return Mth.m_14008_(this.unbrokenHealthShare, 0.0D, 1.0D);
    }

    /**
     * The health share as text: a plain percentage ("82% health"), except exactly half, which
     * reads as "half health".
     */
    public String describeUnbrokenHealth() {
        double share = this.getUnbrokenHealthShare();
        // Any other share is scaled and rounded to a whole percent: 0.824 gives "82% health", 1.0
        // gives "100% health".
        return share == HALF_HEALTH_SHARE ? "half health" : Math.round(share * 100.0D) + "% health";
    }

    /** Bonus cache crates granted by the unbroken offer. */
    public int getUnbrokenBonusCrates() {
        return Math.max(0, this.unbrokenBonusCrates);
    }

    /** Bonus cache crates granted by the taxman's bounty offer. */
    public int getTaxmansBountyCrates() {
        return Math.max(0, this.taxmansBountyCrates);
    }

    public int rollGreedChestTierBonus(RandomSource random) {
        return Math.max(0, this.greedChestTierBonus.get(random));
    }
}
