/*
 * Holds the tuning values for a hunter that can appear while a greed bar fills, and turns them
 * into the numbers callers use: a per-room hunt chance, cooldowns, a warning time, a drain share
 * per hit, a kill reward, kill reputation, health and spawn distance. reset fills every field with
 * a default, and onLoad puts defaults back into the boxed fields when they are null and into
 * healthMultiplier when it is not positive. Most getters clamp the raw value, so a bad number in
 * the file cannot give a negative count or an inverted range.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.core.random.RandomSource;

import javax.annotation.Nullable;

public class GreedHunterConfig extends Config {

    @Expose
    private double baseChancePerRoom;
    @Expose
    private double barFillChanceFactor;
    @Expose
    private double completedBarChanceFactor;
    @Expose
    private int minimumCompletedBars;
    @Expose
    private int cooldownRooms;
    @Expose
    private int cooldownTicks;
    @Expose
    private int warningTicks;
    /**
     * Boxed so that a value left out of the loaded data stays null, which onLoad can then detect
     * and replace.
     */
    @Expose
    private Double drainShareOfBarPerHitMin;
    @Expose
    private Double drainShareOfBarPerHitMax;
    @Expose
    private Double killRewardShareOfBar;
    @Expose
    private double healthMultiplier;
    @Expose
    private double spawnDistanceMin;
    @Expose
    private double spawnDistanceMax;
    @Expose
    private int abandonTicks;
    @Expose
    private Integer killCashOutReputation;
    @Expose
    private Integer killCashOutReputationPerTier;

    @Override
    public String getName() {
        return "greed/greed_hunter";
    }

    @Override
    protected void reset() {
        this.baseChancePerRoom = 0.01D;
        this.barFillChanceFactor = 2.0D;
        this.completedBarChanceFactor = 0.5D;
        this.minimumCompletedBars = 1;
        this.cooldownRooms = 8;
        this.cooldownTicks = 3600;
        this.warningTicks = 50;
        this.drainShareOfBarPerHitMin = 0.05D;
        this.drainShareOfBarPerHitMax = 0.15D;
        this.killRewardShareOfBar = 0.5D;
        this.killCashOutReputation = 20;
        this.killCashOutReputationPerTier = 10;
        this.healthMultiplier = 3.0D;
        this.spawnDistanceMin = 8.0D;
        this.spawnDistanceMax = 16.0D;
        this.abandonTicks = 200;
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        if (this.drainShareOfBarPerHitMin == null)
            this.drainShareOfBarPerHitMin = 0.05D;
        if (this.drainShareOfBarPerHitMax == null)
            this.drainShareOfBarPerHitMax = 0.15D;
        if (this.killRewardShareOfBar == null)
            this.killRewardShareOfBar = 0.5D;
        if (this.killCashOutReputation == null)
            this.killCashOutReputation = 20;
        if (this.killCashOutReputationPerTier == null)
            this.killCashOutReputationPerTier = 10;
        if (this.healthMultiplier <= 0.0D)
            this.healthMultiplier = 3.0D;
    }

    /**
     * The chance grows linearly with bar fill and with completed bars. With the defaults, a fill
     * of 0.5 and 2 completed bars give 0.01 × (1 + 2 × 0.5) × (1 + 0.5 × 2) = 0.04. The fill is
     * clamped to 0..1 first, and the result is clamped to 0..1 so that many bars cannot push it
     * past certainty.
     */
    public double getHuntChance(double barFill, int completedBars) {
        double fill = Math.min(1.0D, Math.max(0.0D, barFill));
        double chance = this.baseChancePerRoom * (1.0D + this.barFillChanceFactor * fill)
                * (1.0D + this.completedBarChanceFactor * completedBars);
        return Math.min(1.0D, Math.max(0.0D, chance));
    }

    public int getMinimumCompletedBars() {
        return Math.max(0, this.minimumCompletedBars);
    }

    public int getCooldownRooms() {
        return Math.max(0, this.cooldownRooms);
    }

    public int getCooldownTicks() {
        return Math.max(0, this.cooldownTicks);
    }

    /**
     * The floor of 1 keeps the warning time above zero even when it is configured as 0 or below.
     */
    public int getWarningTicks() {
        return Math.max(1, this.warningTicks);
    }

    /**
     * Scales random.nextDouble() into the range from min to max. min is floored at 0 and max is
     * raised to min, so a swapped pair always yields exactly min.
     */
    public double rollDrainShareOfBarPerHit(RandomSource random) {
        double min = Math.max(0.0D, this.drainShareOfBarPerHitMin);
        double max = Math.max(min, this.drainShareOfBarPerHitMax);
        return min + random.nextDouble() * (max - min);
    }

    public double getKillRewardShareOfBar() {
        return Math.max(0.0D, this.killRewardShareOfBar);
    }

    /**
     * A flat base plus a per-tier bonus. Tier 3 gives 20 + 10 × 3 = 50 with the defaults, a
     * negative tier counts as 0, and a negative total is floored at 0.
     */
    public int getKillCashOutReputation(int activeTier) {
        return Math.max(0,
                this.killCashOutReputation + this.killCashOutReputationPerTier * Math.max(0, activeTier));
    }

    public double getHealthMultiplier() {
        // Not clamped here; onLoad replaces a non-positive value with 3.0.
        return this.healthMultiplier;
    }

    public double getSpawnDistanceMin() {
        return Math.max(1.0D, this.spawnDistanceMin);
    }

    /**
     * Raised to at least the clamped minimum, so the min and max pair never inverts.
     */
    public double getSpawnDistanceMax() {
        return Math.max(getSpawnDistanceMin(), this.spawnDistanceMax);
    }

    public int getAbandonTicks() {
        return Math.max(20, this.abandonTicks);
    }
}
