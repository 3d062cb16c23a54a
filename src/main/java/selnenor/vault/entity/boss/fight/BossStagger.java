package selnenor.vault.entity.boss.fight;

import selnenor.vault.init.ModEffects;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffect;

/**
 * A boss's STAGGER meter: the sources below fill it, and once it reaches the threshold the boss
 * is staggered for a while, after which fills stay locked for a further while.
 * <p>
 * Each stagger raises the next threshold by the growth factor
 * ({@code threshold * growth^count}). The same source cannot fill twice within a short
 * cooldown, and the meter decays after a delay without gains.
 */
public class BossStagger {
    /**
     * Minimum game ticks between two fills from the same source.
     */
    private static final int SAME_SOURCE_COOLDOWN_TICKS = 10;
    /**
     * Converts lockSeconds, decayDelaySeconds and decayPerSecond to ticks.
     */
    private static final int TICKS_PER_SECOND = 20;

    private final Host host;

    /**
     * A stagger fill source.
     */
    public enum Source {
        STUN,
        CHILL,
        FREEZE,
        GLACIAL_SHATTER,
        SHOCK,
        TAUNT
    }

    /**
     * What the meter needs from its boss.
     */
    public interface Host {
        int getTick();

        BossStaggerRules getStaggerRules();

        /**
         * Whether the boss can be staggered at this moment.
         */
        boolean canBeStaggered();

        /**
         * Called after each fill.
         */
        void onStaggerGained();

        /**
         * Called when the boss becomes staggered, with the window length in ticks.
         */
        void onStaggered(int durationTicks);

        /**
         * Called once, on the last tick of a stagger window.
         */
        void onStaggerEnding();
    }

    /** Tick at which each source last filled; absent means never. */
    private final Map<Source, Integer> lastTickBySource = new EnumMap<>(Source.class);
    /**
     * Never negative. Reset to 0 by every stagger, so any overflow past the threshold is lost.
     */
    private double value;
    /**
     * Staggers so far; the threshold grows with it.
     */
    private int count;
    /**
     * When the current window ends; -1 before the first.
     */
    private int staggeredUntilTick = -1;
    /**
     * When fills become allowed again after the post-stagger lock; -1 before the first.
     */
    private int lockedUntilTick = -1;
    /**
     * Tick of the last fill, for decay.
     */
    private int lastGainTick;

    public BossStagger(Host host) {
        this.host = host;
    }

    /**
     * Which source a status effect fills, or {@code null} for an effect that fills nothing.
     */
    @Nullable
    public static Source sourceOfEffect(MobEffect effect) {
        if (effect == ModEffects.CHILLED) {
            return Source.CHILL;
        }
        if (effect == ModEffects.FREEZE) {
            return Source.FREEZE;
        }
        if (effect == ModEffects.GLACIAL_SHATTER) {
            return Source.GLACIAL_SHATTER;
        }
        return null;
    }

    public int getCount() {
        return count;
    }

    /**
     * Whether the stagger window is open.
     */
    public boolean isStaggered() {
        return host.getTick() < staggeredUntilTick;
    }

    /**
     * Whether the post-stagger lock is active, during which fills are blocked.
     */
    public boolean isLocked() {
        return host.getTick() < lockedUntilTick;
    }

    /**
     * The current threshold: grows by the growth factor per prior stagger.
     */
    public double threshold() {
        BossStaggerRules rules = host.getStaggerRules();
        // Example: 100 with growth 1.5 gives 100, 150, then 225.
        return rules.getThreshold() * Math.pow(rules.getThresholdGrowth(), count);
    }

    /**
     * The meter fill, 0 to 1: the meter against the threshold, full the whole time the window
     * is open.
     */
    public double barShare() {
        return isStaggered() ? 1.0 : Math.min(1.0, value / threshold());
    }

    /**
     * A fill from the given source. Ignored while that source is cooling down, while the rules
     * are disabled or give no amount, while the boss cannot be staggered, and while staggered
     * or locked.
     */
    public void add(Source source) {
        BossStaggerRules rules = host.getStaggerRules();
        double amount;
        // The amount is read before any refusal, but nothing changes unless every check passes.
        amount = switch (source) {
            case STUN -> rules.getPerStun();
            case CHILL -> rules.getPerChill();
            case FREEZE -> rules.getPerFreeze();
            case GLACIAL_SHATTER -> rules.getPerGlacialShatter();
            case SHOCK -> rules.getPerShock();
            case TAUNT -> rules.getPerTaunt();
        };
        int now = host.getTick();
        Integer lastTick = this.lastTickBySource.get(source);
        // Only accepted fills record their tick, so a refused fill starts no cooldown. A fill at
        // tick 100 blocks that source until tick 110.
        if (lastTick != null && now - lastTick < SAME_SOURCE_COOLDOWN_TICKS) {
            return;
        }
        if (!rules.isEnabled() || amount <= 0.0 || !host.canBeStaggered() || isStaggered() || isLocked()) {
            return;
        }
        this.lastTickBySource.put(source, now);
        this.value += amount;
        this.lastGainTick = now;
        this.host.onStaggerGained();
        if (this.value >= threshold()) {
            stagger();
        }
    }

    /**
     * Opens the stagger window, empties the meter, counts the stagger and starts the lock that
     * follows the window.
     */
    private void stagger() {
        BossStaggerRules rules = this.host.getStaggerRules();
        int now = this.host.getTick();
        this.value = 0.0;
        this.count++;
        this.staggeredUntilTick = now + rules.getDurationTicks();
        // The lock runs from the window's end. With 80 ticks and 8 seconds, fills stay blocked
        // until now + 240.
        this.lockedUntilTick = this.staggeredUntilTick + (int) Math.round(rules.getLockSeconds() * TICKS_PER_SECOND);
        this.host.onStaggered(rules.getDurationTicks());
    }

    /**
     * Opens the window right now, as if the meter just filled. Refused while disabled,
     * staggered or locked.
     */
    public boolean fillNow() {
        // Skips the source cooldown and canBeStaggered, unlike add.
        if (!this.host.getStaggerRules().isEnabled() || isStaggered() || isLocked()) {
            return false;
        }
        stagger();
        return true;
    }

    /**
     * Per-tick upkeep: the window's final tick fires the end hook, and the meter decays after
     * {@code decayDelaySeconds} of no gains.
     */
    public void tick() {
        int now = this.host.getTick();
        BossStaggerRules rules = this.host.getStaggerRules();
        // Fires only if tick runs on exactly the last open tick.
        if (isStaggered() && now == this.staggeredUntilTick - 1) {
            this.host.onStaggerEnding();
        }
        // Example: a 3-second delay is 60 ticks, and 5 per second decays 0.25 per tick.
        if (this.value <= 0.0 || now - this.lastGainTick < rules.getDecayDelaySeconds() * TICKS_PER_SECOND) {
            return;
        }
        this.value = Math.max(0.0, this.value - rules.getDecayPerSecond() / TICKS_PER_SECOND);
    }

    /**
     * When the current window ends, or -1.
     */
    public int getStaggeredUntilTick() {
        return this.staggeredUntilTick;
    }

    /**
     * Past this tick fills are allowed again, or -1.
     */
    public int getLockedUntilTick() {
        return this.lockedUntilTick;
    }
}
