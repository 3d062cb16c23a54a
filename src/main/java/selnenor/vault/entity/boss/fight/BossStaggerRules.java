package selnenor.vault.entity.boss.fight;

import com.google.gson.annotations.Expose;

/**
 * The tuning for {@link BossStagger}, read from data.
 */
public class BossStaggerRules {
    /** When false, the meter never fills and no stagger opens. */
    @Expose
    private boolean enabled = true;
    /** The base meter that must fill to open the first stagger window. */
    @Expose
    private double threshold = 100.0;
    /**
     * Per already-opened stagger, the next threshold grows by this factor:
     * {@code threshold * thresholdGrowth^count}.
     */
    @Expose
    private double thresholdGrowth = 1.5D;
    /** How long a stagger window stays open, in ticks. */
    @Expose
    private int durationTicks = 80;
    /** Seconds after a stagger window during which fills are locked. */
    @Expose
    private double lockSeconds = 8.0D;
    /** Meter decay per second once no fill happened within {@link #decayDelaySeconds}. */
    @Expose
    private double decayPerSecond = 5.0;
    /** Seconds of no fill after which the meter starts to decay. */
    @Expose
    private double decayDelaySeconds = 3.0;
    /** Meter gained per stun. */
    @Expose
    private double perStun = 12.0;
    /** Meter gained per chill. */
    @Expose
    private double perChill = 4.0;
    /** Meter gained per freeze. */
    @Expose
    private double perFreeze = 15.0;
    /** Meter gained per glacial shatter. */
    @Expose
    private double perGlacialShatter = 20.0;
    /** Meter gained per shock. */
    @Expose
    private double perShock = 10.0;
    /** Meter gained per taunt. */
    @Expose
    private double perTaunt = 8.0;

    /**
     * When false, add ignores all fills and fillNow refuses, but an already open window still runs
     * out.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    public double getThreshold() {
        return this.threshold;
    }

    /**
     * A factor of 1 keeps every threshold equal; a factor below 1 lowers each later one.
     */
    public double getThresholdGrowth() {
        return this.thresholdGrowth;
    }

    /**
     * Also passed to onStaggered as the window length.
     */
    public int getDurationTicks() {
        return this.durationTicks;
    }

    /**
     * Rounded to whole ticks, so 8.0 seconds becomes 160 ticks.
     */
    public double getLockSeconds() {
        return this.lockSeconds;
    }

    public double getDecayPerSecond() {
        return this.decayPerSecond;
    }

    /**
     * Compared in ticks, so 3.0 seconds means 60 ticks without a gain.
     */
    public double getDecayDelaySeconds() {
        return this.decayDelaySeconds;
    }

    public double getPerStun() {
        return this.perStun;
    }

    public double getPerChill() {
        return this.perChill;
    }

    public double getPerFreeze() {
        return this.perFreeze;
    }

    public double getPerGlacialShatter() {
        return this.perGlacialShatter;
    }

    public double getPerShock() {
        return this.perShock;
    }

    public double getPerTaunt() {
        return this.perTaunt;
    }
}
