package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.FloatRoll;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Greed settings (greed/greed.json): reputation thresholds per greed tier, the last trial tier,
 * the minimum damage-taken share and the greed card growth rolls.
 */
public class GreedConfig extends Config {

    private static final int DEFAULT_LAST_TRIAL_TIER = 25;
    private static final float DEFAULT_MINIMUM_DAMAGE_TAKEN_SHARE = 0.05F;

    @Expose private Map<Integer, Integer> tierThresholds;
    @Expose private GreedCards greedCards;
    // Boxed so that a field missing from the file reads as null and gets its default in onLoad.
    @Expose private Integer lastTrialTier;
    @Expose private Float minimumDamageTakenShare;

    @Override
    public String getName() {
        return "greed/greed";
    }

    @Override
    protected void reset() {
        this.tierThresholds = new LinkedHashMap<>();
        this.tierThresholds.put(0, 0);
        this.tierThresholds.put(1, 50);
        this.tierThresholds.put(2, 100);
        this.tierThresholds.put(3, 200);
        this.greedCards = GreedCards.defaults();
        this.lastTrialTier = DEFAULT_LAST_TRIAL_TIER;
        this.minimumDamageTakenShare = DEFAULT_MINIMUM_DAMAGE_TAKEN_SHARE;
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        super.onLoad(oldConfigInstance);
        if (this.greedCards == null) {
            this.greedCards = GreedCards.defaults();
        }
        // This also runs on a loaded greedCards block, so its missing fields get defaults and a
        // max below min fails the load.
        this.greedCards.fillMissing();
        if (this.lastTrialTier == null || this.lastTrialTier <= 0) {
            this.lastTrialTier = DEFAULT_LAST_TRIAL_TIER;
        }
        if (this.minimumDamageTakenShare == null) {
            this.minimumDamageTakenShare = DEFAULT_MINIMUM_DAMAGE_TAKEN_SHARE;
        }
        // The negated form also rejects NaN.
        if (!(this.minimumDamageTakenShare >= 0.0F && this.minimumDamageTakenShare <= 1.0F)) {
            throw new IllegalStateException("greed/greed.json minimumDamageTakenShare "
                    + this.minimumDamageTakenShare + " must be between 0 and 1");
        }
    }

    /**
     * Reputation required to access the given greed tier. Tiers missing from the map extrapolate
     * from the highest defined tier at 100 per tier.
     */
    public int getReputationThreshold(int greedTier) {
        // A defined tier is returned as is. Otherwise the value counts from the highest defined
        // tier. With the defaults, tier 5 gives 200 + 2 * 100 = 400.
        if (this.tierThresholds.containsKey(greedTier)) {
            return this.tierThresholds.get(greedTier);
        }
        // With an empty map, the highest tier is 0 and its threshold 0, so the threshold is
        // greedTier * 100. A gap below the highest tier also counts from the highest: with {0:0,
        // 3:200}, tier 2 gives 100.
        int lastDefinedTier = this.tierThresholds.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
        int lastDefinedThreshold = this.tierThresholds.getOrDefault(lastDefinedTier, 0);
        int tiersAboveLast = greedTier - lastDefinedTier;
        return lastDefinedThreshold + tiersAboveLast * 100;
    }

    /**
     * Whether a trial at {@code greedTier} is open: the tier must be below the last trial tier and
     * {@code reputation} must reach the tier's threshold.
     */
    public boolean canAccessTrial(int greedTier, int reputation) {
        // The comparison is strict. With the default 25, tiers up to 24 are open.
        return greedTier < this.lastTrialTier && reputation >= getReputationThreshold(greedTier);
    }

    /** Trials are open only below this greed tier. */
    public int getLastTrialTier() {
        return this.lastTrialTier;
    }

    /** The configured minimum damage-taken share, between 0 and 1. */
    public float getMinimumDamageTakenShare() {
        return this.minimumDamageTakenShare;
    }

    /** The tier -> reputation map used to derive reputation thresholds. */
    public Map<Integer, Integer> getTierThresholds() {
        return Collections.unmodifiableMap(this.tierThresholds);
    }

    /** The bonus a greed card adds: its growth percent as a fraction, times the highest greed tier plus one. */
    public float getGreedCardBonus(float growthPercent, int highestGreedTier) {
        // A negative tier counts as 0, giving a factor of 1. For example, 10 percent at highest
        // tier 4 gives 0.1 * 5 = 0.5.
        return growthPercent / 100.0F * (Math.max(0, highestGreedTier) + 1);
    }

    /** Rolls a growth percent inside the configured band, in configured steps. */
    public float rollGreedCardGrowthPercent(RandomSource random) {
        return this.greedCards.rollGrowthPercent(random);
    }

    public float getGreedCardGrowthPercentMin() {
        return this.greedCards.growthPercentMin;
    }

    public float getGreedCardGrowthPercentMax() {
        return this.greedCards.growthPercentMax;
    }

    /** Growth percent band and step for greed cards. */
    public static class GreedCards {
        private static final float DEFAULT_GROWTH_PERCENT_MIN = 8.0F;
        private static final float DEFAULT_GROWTH_PERCENT_MAX = 12.0F;
        private static final float DEFAULT_GROWTH_PERCENT_STEP = 0.1F;

        @Expose private Float growthPercentMin;
        @Expose private Float growthPercentMax;
        @Expose private Float growthPercentStep;

        private static GreedCards defaults() {
            GreedCards gear = new GreedCards();
            // The defaults come from the same path that fills a loaded block.
            gear.fillMissing();
            return gear;
        }

        private void fillMissing() {
            if (this.growthPercentMin == null) this.growthPercentMin = DEFAULT_GROWTH_PERCENT_MIN;
            if (this.growthPercentMax == null) this.growthPercentMax = DEFAULT_GROWTH_PERCENT_MAX;
            // A zero or negative step falls back to the default, so the stepped roll always has a
            // positive step.
            if (this.growthPercentStep == null || this.growthPercentStep <= 0.0F) {
                this.growthPercentStep = DEFAULT_GROWTH_PERCENT_STEP;
            }
            if (this.growthPercentMax < this.growthPercentMin) {
                throw new IllegalStateException("greed/greed.json greedCards: growthPercentMax "
                        + this.growthPercentMax + " is below growthPercentMin " + this.growthPercentMin);
            }
        }

        /** Rounded to two decimals. */
        private float rollGrowthPercent(RandomSource random) {
            float percent = FloatRoll
                    .ofUniformedStep(this.growthPercentMin, this.growthPercentMax, this.growthPercentStep)
                    .get(random);
            // For example, 10.349 becomes 10.35, within float precision.
            return Math.round(percent * 100.0F) / 100.0F;
        }
    }
}
