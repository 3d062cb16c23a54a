/*
 * Tracks one bar's displayed value against its real value, one track call per frame. Each call
 * compares the new value with the previous one to record hits, gains and returns to full. Then it
 * springs the shown value toward the target, drains the damage trail down toward the shown value,
 * and updates the healing ghost. The renderer reads the shown, trail and ghost values plus the
 * recorded timestamps. The reaction methods turn those timestamps into shake, flash and sweep
 * values. Static helpers for heartbeat, pop and sweep curves work without any per-bar state.
 */
package selnenor.vault.client.render.hud.modern;

import selnenor.vault.client.gui.helper.GuiMotion;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The per-bar state machine. A bar's shown value chases its real value with a spring ({@link
 * GuiMotion#springShare}) on top of a "damage trail" that holds when the bar loses value and drains
 * after a beat, so a hit reads as the gap between old and new. Gains start a healing ghost, and
 * hits and big gains record their times for the reactions below.
 */
@OnlyIn(Dist.CLIENT)
public final class HudBarMotion {
    /** Pause before the trail drains, so the eye can read what was lost. */
    public static final double TRAIL_HOLD_MS = 420.0;
    /**
     * The spring rate the trail closes its gap at once its hold is over; it is slower than
     * FALL_RATE, so the trail visibly lags.
     */
    public static final float TRAIL_DRAIN_RATE = 7.0f;
    /** Falling tracks the hit, only slightly behind it. */
    public static final float FALL_RATE = 28.0f;
    /** Rising follows more slowly. */
    public static final float RISE_RATE = 9.0f;
    /** A gain this large starts the healing ghost. */
    public static final float GAIN_EVENT_SHARE = 0.02f;
    /** A gain this large counts as a big gain. */
    public static final float BIG_GAIN_SHARE = 0.15f;
    /** The healing ghost holds a beat, then dissolves. */
    public static final double HEAL_GHOST_HOLD_MS = 300.0;
    /**
     * Spring rate of the ghost's lower edge toward the shown value after its hold.
     */
    public static final float HEAL_GHOST_DRAIN_RATE = 3.0f;
    /** How long a decrease flashes the bar. */
    public static final double HIT_FLASH_MS = 90.0;
    /** A hit this large counts as a big hit: debris shards also fly. */
    public static final float BIG_HIT_SHARE = 0.15f;
    /** The hit shake reads full strength at this share of the bar, smaller hits scale down. */
    public static final float FULL_STRENGTH_HIT_SHARE = 0.4f;
    /**
     * Shake length and amplitude are both interpolated by hitStrength, from the minimum at
     * strength 0 to the maximum at strength 1.
     */
    public static final double SHAKE_MIN_MS = 140.0;
    public static final double SHAKE_MAX_MS = 380.0;
    public static final float SHAKE_MIN_PIXELS = 0.6f;
    public static final float SHAKE_MAX_PIXELS = 3.0f;
    /** Below this share of the bar a hit does not shake the frame. */
    public static final float SHAKE_MIN_SHARE = 0.03f;
    /** Oscillations across a full-strength shake. */
    public static final float SHAKE_WAVES = 9.0f;
    /** The flash laid over a big hit. */
    public static final double BIG_HIT_FLASH_MS = 170.0;
    /**
     * Starting alpha of the big-hit flash, which falls linearly to 0 over BIG_HIT_FLASH_MS.
     */
    public static final float BIG_HIT_FLASH_ALPHA = 0.45f;
    /** The sweep of light crossing the fill after a big gain. */
    public static final double BIG_GAIN_SWEEP_MS = 520.0;
    /** The shine after the bar returns to full. */
    public static final double REFILL_SHINE_MS = 650.0;
    /** Heartbeat pulse period at the threshold and when life is critical. */
    public static final double HEARTBEAT_SLOW_MS = 1100.0;
    /**
     * Fast end of the heartbeat period, reached as urgency approaches 1.
     */
    public static final double HEARTBEAT_FAST_MS = 600.0;

    /** The spring stops travelling once within this share of the bar, snapping exact. */
    private static final float SETTLE_SHARE = 0.0005f;
    /** Below this share a jump counts as none at all, so the drain never starts on float noise. */
    private static final float CHANGE_SHARE = 0.0001f;

    /**
     * False until the first track or jumpTo, so a new bar snaps to its first value instead of
     * animating up from 0.
     */
    private boolean started;
    /**
     * The value actually drawn, springing toward the latest target.
     */
    private float shown;
    /**
     * Always at least `shown` after a track call; the gap between them is the damage trail.
     */
    private float trail;
    /**
     * The previous target, used to tell losses and gains apart.
     */
    private float last;
    /**
     * The trail does not drain before this time. It starts at 0, so the trail drains freely until
     * the first hit.
     */
    private double holdUntilMs;
    /**
     * The -1e9 start puts the event far in the past, so no reaction plays before a real event.
     */
    private double hitAtMs = -1.0e9;
    /**
     * Size of the latest hit as a share of max; it persists until the next hit and drives shake,
     * flash and strength.
     */
    private float hitShare;
    private double gainAtMs = -1.0e9;
    /**
     * While active, the ghost spans from healGhostFrom up to shown.
     */
    private boolean healGhostActive;
    private float healGhostFrom;
    private double bigGainAtMs = -1.0e9;
    private float bigGainFrom;
    private double fullAtMs = -1.0e9;
    /**
     * Set by a big hit and cleared by consumePendingShards.
     */
    private boolean pendingShards;

    /**
     * Advance the state toward `value` of `max`.
     *
     * @param deltaSeconds seconds since the last call
     */
    public void track(float value, float max, double nowMs, float deltaSeconds) {
        // The floor keeps every share division finite when max is 0 or negative.
        float safeMax = Math.max(1.0e-6f, max);
        // The first call only seeds all three values, so nothing animates and no event fires.
        if (!started) {
            started = true;
            shown = value;
            trail = value;
            last = value;
            return;
        }

        // A loss beyond 0.01% of max counts as a hit: with max 20, going from 20 to 14 gives
        // hitShare 0.3, which also marks shards as pending.
        if (value < last - safeMax * CHANGE_SHARE) {
            // losing: the trail holds at the old value, then drains into the new one
            trail = Math.max(trail, last);
            holdUntilMs = nowMs + TRAIL_HOLD_MS;
            hitAtMs = nowMs;
            // Every new hit overwrites the share, even a smaller one.
            hitShare = (last - value) / safeMax;
            if (hitShare >= BIG_HIT_SHARE) {
                pendingShards = true;
            }
        } else if (value - last > safeMax * GAIN_EVENT_SHARE) {
            // The ghost's lower edge is fixed only when a new ghost starts; a gain during an
            // active ghost keeps the old edge.
            if (!healGhostActive) {
                healGhostActive = true;
                healGhostFrom = shown;
            }
            // A single jump of at least 15% of max counts as big, for example from 5 to 8 with max
            // 20.
            if ((value - last) / safeMax >= BIG_GAIN_SHARE) {
                bigGainAtMs = nowMs;
                bigGainFrom = shown;
            }
            // Each gain restarts the ghost's hold window, so a run of gains keeps the ghost
            // holding.
            gainAtMs = nowMs;
        }
        // a re-fill to full counts as returning to full even from barely-under
        if (value >= max - safeMax * CHANGE_SHARE && last < max - safeMax * CHANGE_SHARE) {
            // This fires only on the call where the value crosses up into full, not on every frame
            // spent at full.
            fullAtMs = nowMs;
        }
        // `last` moves before the spring step, so the next call compares against this target and
        // not against the animated value.
        last = value;

        // Falling uses the fast rate and rising the slow one, decided by the target's direction
        // from the shown value.
        float fill = value < shown ? FALL_RATE : RISE_RATE;
        shown += (value - shown) * GuiMotion.springShare(deltaSeconds, fill);
        // Within 0.05% of max the spring snaps exactly onto the target, so it never creeps
        // forever.
        if (Math.abs(value - shown) < safeMax * SETTLE_SHARE) {
            shown = value;
        }

        // the trail drains once its hold is over (always, under reduced motion)
        if (GuiMotion.isOff() || nowMs >= holdUntilMs) {
            trail += (shown - trail) * GuiMotion.springShare(deltaSeconds, TRAIL_DRAIN_RATE);
        }
        // The trail never sits below the shown value, even when the value rises past it.
        if (trail < shown) {
            trail = shown;
        }
        // The ghost update runs after `shown` has moved, so its clamps use this frame's value.
        updateHealGhost(nowMs, deltaSeconds, safeMax);
    }

    /**
     * The healing ghost: starts at the shown value before a gain, holds for
     * {@link #HEAL_GHOST_HOLD_MS} after the latest gain, then drains up to the shown value.
     */
    private void updateHealGhost(double nowMs, float deltaSeconds, float safeMax) {
        // An inactive ghost follows the shown value, so the next gain starts from the current
        // position.
        if (!healGhostActive) {
            healGhostFrom = shown;
            return;
        }
        // Holding lasts 300 ms after the latest gain and never applies under reduced motion.
        boolean holding = !GuiMotion.isOff() && nowMs - gainAtMs < HEAL_GHOST_HOLD_MS;
        if (!holding) {
            healGhostFrom += (shown - healGhostFrom) * GuiMotion.springShare(deltaSeconds, HEAL_GHOST_DRAIN_RATE);
        }
        // a later decrease pulls the fill down through the plate: show nothing in the overhang
        if (healGhostFrom > shown) {
            // When the fill drops below the ghost's lower edge, the edge drops with it.
            healGhostFrom = shown;
        }
        // The ghost ends only after its hold, once its edge is within 0.05% of max of the shown
        // value.
        if (!holding && shown - healGhostFrom < safeMax * SETTLE_SHARE) {
            healGhostActive = false;
            healGhostFrom = shown;
        }
    }

    /** Snap everything to `value`: no trail, no healing ghost. */
    public void jumpTo(float value) {
        // Only the value state is reset; hit, gain and full timestamps, hitShare and pending
        // shards stay as they were.
        started = true;
        shown = value;
        trail = value;
        last = value;
        healGhostActive = false;
        healGhostFrom = value;
    }

    public float shown() {
        return shown;
    }

    public float trail() {
        return trail;
    }

    public boolean hasHealGhost() {
        return healGhostActive;
    }

    /** The lower edge of the healing ghost; it meets {@link #shown()} once dissolved. */
    public float healGhostFrom() {
        return healGhostFrom;
    }

    public double bigGainAtMs() {
        return bigGainAtMs;
    }

    public float bigGainFrom() {
        return bigGainFrom;
    }

    public double fullAtMs() {
        return fullAtMs;
    }

    public double hitAtMs() {
        return hitAtMs;
    }

    /** Hit size on a 0..1 curve, full at {@link #FULL_STRENGTH_HIT_SHARE}. */
    public float hitStrength() {
        // A hit of 0.2 of the bar gives strength 0.2 / 0.4 = 0.5; hits of 0.4 or more give 1.
        return Math.min(1.0f, hitShare / FULL_STRENGTH_HIT_SHARE);
    }

    /** True once after a big hit: the caller spawns its debris shards. */
    public boolean consumePendingShards() {
        // Reading clears the flag, so each big hit spawns one burst even if several callers check
        // it.
        boolean pending = pendingShards;
        pendingShards = false;
        return pending;
    }

    /** Whether the shown value is still travelling toward the target. */
    public boolean isMoving(float target, float max) {
        // The tolerance is 0.2% of max, looser than the 0.05% snap, so this reports settled
        // slightly before the spring snaps.
        return Math.abs(target - shown) > Math.max(1.0e-6f, max) * 0.002f;
    }

    // ---------------------------------------------------------------- reactions

    /** The hit shake's whole-bar x offset at `nowMs`, `0` once it has settled (or for small hits). */
    public int shakeOffset(double nowMs) {
        // Hits under 3% of the bar never shake.
        if (hitShare < SHAKE_MIN_SHARE) {
            return 0;
        }
        float strength = hitStrength();
        // With strength 0.5 the shake lasts 140 + 240 * 0.5 = 260 ms.
        double duration = SHAKE_MIN_MS + (SHAKE_MAX_MS - SHAKE_MIN_MS) * strength;
        double t = GuiMotion.playingProgress(nowMs - hitAtMs, duration);
        // A negative progress means the shake is not playing, either before the hit or after its
        // window.
        if (t < 0.0) {
            return 0;
        }
        // The amplitude starts at 0.6 to 3 pixels depending on strength and decays with (1 - t)
        // squared, so the shake fades out smoothly.
        double amplitude = (SHAKE_MIN_PIXELS + (SHAKE_MAX_PIXELS - SHAKE_MIN_PIXELS) * strength) * (1.0 - t) * (1.0 - t);
        // The sine completes 4.5 waves across the window, and the result is rounded to whole
        // pixels.
        return (int) Math.round(Math.sin(t * Math.PI * SHAKE_WAVES) * amplitude);
    }

    /** True for the whole flash window after the latest hit, even below the shake threshold. */
    public boolean hitFlashing(double nowMs) {
        // Depends only on the hit time, not on hitShare, so every recorded hit flashes.
        return GuiMotion.playingProgress(nowMs - hitAtMs, HIT_FLASH_MS) >= 0.0f;
    }

    /** The impact flash's alpha at `nowMs`, `0` for small hits or outside its window. */
    public float bigHitFlash(double nowMs) {
        // Only hits of at least 15% of the bar get the big flash.
        if (hitShare < BIG_HIT_SHARE) {
            return 0.0f;
        }
        float t = GuiMotion.playingProgress(nowMs - hitAtMs, BIG_HIT_FLASH_MS);
        // The alpha falls linearly: halfway through the window it is 0.225.
        return t >= 0.0f ? BIG_HIT_FLASH_ALPHA * (1.0f - t) : 0.0f;
    }

    /**
     * The heartbeat pulse strength, or `0` outside low life. The pulse period tightens from
     * {@link #HEARTBEAT_SLOW_MS} at the threshold to {@link #HEARTBEAT_FAST_MS} when life is gone,
     * with a double-beat shape (a smaller echo after the main pulse). Reduced motion holds a
     * constant half-peak value instead.
     */
    public static float heartbeat(float share, float threshold, double nowMs) {
        // No pulse above the threshold or at zero or less; the caller passes the life share and
        // the low-life threshold.
        if (share > threshold || share <= 0.0f) {
            return 0.0f;
        }
        // With threshold 0.25 and share 0.125, urgency is 0.5 and peak is 0.775.
        float urgency = 1.0f - share / threshold;
        float peak = 0.55f + 0.45f * urgency;
        // Reduced motion returns a steady half-peak instead of animating.
        if (GuiMotion.isOff()) {
            return peak * 0.5f;
        }
        // With urgency 0.5 the period is 1100 - 500 * 0.5 = 850 ms; t is the phase within it, from
        // 0 to 1.
        double period = HEARTBEAT_SLOW_MS + (HEARTBEAT_FAST_MS - HEARTBEAT_SLOW_MS) * urgency;
        double t = (nowMs % period) / period;
        // two short beats per period: the main one at 0.08, a smaller echo at 0.28
        double main = Math.max(0.0, 1.0 - Math.abs(t - 0.08) / 0.08);
        double echo = 0.65 * Math.max(0.0, 1.0 - Math.abs(t - 0.28) / 0.08);
        return (float) Math.max(main, echo) * peak;
    }

    /** A scale pop for counters: swells by up to `strength` and settles over `durationMs`. */
    public static float popScale(double startedAtMs, double durationMs, float strength, double nowMs) {
        // Outside its window the pop leaves the scale at exactly 1.
        double t = GuiMotion.playingProgress(nowMs - startedAtMs, durationMs);
        if (t < 0.0) {
            return 1.0f;
        }
        // sin(pi t) * (1 - t) is 0 at both ends, so the pop swells early and settles back to 1
        // without a jump.
        return (float) (1.0 + strength * Math.sin(Math.PI * t) * (1.0 - t));
    }

    /**
     * The progress of a light sweep at `nowMs`: `0..1` while it crosses the fill, `-1` when it is
     * not playing. Eased in and out (cubic).
     */
    public static float sweepHead(double startedAtMs, double durationMs, double nowMs) {
        // Negative progress, before the start or after the end, reports -1 for not playing.
        double t = GuiMotion.playingProgress(nowMs - startedAtMs, durationMs);
        if (t < 0.0) {
            return -1.0f;
        }
        // Cubic ease in and out: t = 0.25 gives 4 * 0.25^3 = 0.0625, and t = 0.5 gives exactly
        // 0.5.
        double eased = t < 0.5 ? 4.0 * t * t * t : 1.0 - Math.pow(-2.0 * t + 2.0, 3.0) / 2.0;
        return (float) eased;
    }
}
