/*
 * Holds the player's GUI motion setting and the timing helpers that animations use with it.
 * current() reads the option on every call, so each helper follows a changed setting from its next
 * call on. Durations are scaled by the setting's time factor before progress is measured. A factor
 * of zero makes every animation finish at once. The shake, pulse and wave helpers build on the
 * progress functions and on isOff().
 */
package selnenor.vault.client.gui.helper;

import selnenor.vault.init.ModOptions;

import net.minecraft.util.Mth;

/**
 * How much a GUI moves - {@link ModOptions#GUI_MOTION}'s {@link #getTimeFactor() time factor} scales
 * every animation, and {@link #OFF} snaps each one to the state it settles on.
 */
public enum GuiMotion {
    /** Animations at their full length. */
    FULL("Full", 1.0f),

    /** Animations at a shorter length. */
    QUICK("Quick", 0.45f),

    /** Every animation finishes at once. */
    OFF("Off", 0.0f);

    /** How often a shake swings each way - the offset is a falloff on {@code sin(progress * PI * 6)}. */
    private static final float SHAKE_HALF_SWINGS = 6.0f;

    private final String displayName;
    private final float timeFactor;

    GuiMotion(String displayName, float timeFactor) {
        this.displayName = displayName;
        this.timeFactor = timeFactor;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public float getTimeFactor() {
        return this.timeFactor;
    }

    /**
     * No value is cached here; each helper below reads the option fresh.
     */
    public static GuiMotion current() {
        return ModOptions.GUI_MOTION.getValue();
    }

    public static boolean isOff() {
        return current() == OFF;
    }

    /** Whether tooltips may animate - never with the motion {@link #OFF}. */
    public static boolean tooltipsMove() {
        return !isOff() && ModOptions.ANIMATED_TOOLTIPS.getValue();
    }

    public static long scaledMs(long durationMs) {
        // Rounds to whole milliseconds; QUICK turns 1000 into 450.
        return current().scale(durationMs);
    }

    /** {@link #scaledMs(long)} for durations held as a double. */
    public static double scaledMs(double durationMs) {
        // Not rounded, unlike the long form.
        return durationMs * current().getTimeFactor();
    }

    /**
     * An animation's progress, clamped to [0, 1], over its duration scaled by the current motion.
     */
    public static float progress(long elapsedMs, long durationMs) {
        return progress((double) elapsedMs, (double) durationMs);
    }

    /** {@link #progress(long, long)} with the times held as doubles. */
    public static float progress(double elapsedMs, double durationMs) {
        // Example: QUICK scales 1000 ms to 450 ms, so 225 ms elapsed gives 0.5 and anything past
        // 450 ms gives 1.
        double scaledDurationMs = scaledMs(durationMs);

        // With the motion off the scaled duration is 0, and a division would give NaN or infinity.
        // So the animation counts as finished the moment it starts, and as unstarted before that.
        if (scaledDurationMs <= 0.0) {
            return elapsedMs >= 0.0 ? 1.0f : 0.0f;
        }

        return (float) Mth.m_14008_(elapsedMs / scaledDurationMs, 0.0, 1.0);
    }

    /** {@link #progress} for a phase that begins {@code delayMs} in. */
    public static float progressAfter(long elapsedMs, long delayMs, long durationMs) {
        // The delay is scaled here and the duration is scaled inside progress, so both phases
        // stretch or shrink by the same factor.
        return progress(elapsedMs - scaledMs(delayMs), durationMs);
    }

    /** An animation's progress while it is running, or -1 when it has not started or is over. */
    public static float playingProgress(long elapsedMs, long durationMs) {
        return playingProgress((double) elapsedMs, (double) durationMs);
    }

    /** {@link #playingProgress(long, long)} with the times held as doubles. */
    public static float playingProgress(double elapsedMs, double durationMs) {
        double scaledDurationMs = scaledMs(durationMs);

        // The end is exclusive: elapsed equal to the scaled duration already counts as over. With
        // the motion off every call reports -1.
        if (scaledDurationMs <= 0.0 || elapsedMs < 0.0 || elapsedMs >= scaledDurationMs) {
            return -1.0f;
        }

        return (float) (elapsedMs / scaledDurationMs);
    }

    /** The jitter offset of a shake, falling off to rest as it ends. */
    public static int shakeOffset(long elapsedMs, long durationMs, float pixels) {
        float progress = playingProgress(elapsedMs, durationMs);

        if (progress < 0.0f) {
            return 0;
        }

        // Example: progress 0.25 gives sin(1.5 PI) = -1, times 4 pixels, times a falloff of 0.75,
        // rounding to -3. The falloff reaches 0 as progress nears 1.
        return Math.round(Mth.m_14031_(progress * 3.1415927F * SHAKE_HALF_SWINGS) * pixels * (1.0f - progress));
    }

    /** A pulse over [0, 1] with the given period; a steady 0.5 with the motion off. */
    public static float pulse(long nowMs, long periodMs) {
        // periodMs must not be 0, since long modulo by zero throws. Example: now 1250 and period
        // 1000 give cycle 0.25, sin(PI/2) = 1, and a pulse of 1.0.
        float cycle = (float) (nowMs % periodMs) / periodMs;

        return 0.5f + 0.5f * wave(cycle * 6.2831855F);
    }

    /** {@code sin}, or 0 with the motion off. */
    public static float wave(double radians) {
        return isOff() ? 0.0f : (float) Math.sin(radians);
    }

    /** The fraction of a spring's remaining distance to cover this frame. */
    public static float springShare(float deltaSeconds, float rate) {
        return current().springShareAt(deltaSeconds, rate);
    }

    public long scale(long durationMs) {
        // A factor of 0 turns every duration into 0.
        return Math.round((double) durationMs * this.timeFactor);
    }

    /**
     * The fraction of a spring's remaining distance to cover this frame, with the rate sped up
     * by this motion's time factor; the whole distance when the factor is zero.
     */
    public float springShareAt(float deltaSeconds, float rate) {
        // With the motion off the spring covers its whole distance in one frame, which would
        // otherwise mean dividing by zero.
        if (this.timeFactor <= 0.0f) {
            return 1.0f;
        }

        // Exponential, so two half-length frames cover the same share as one full frame. Example:
        // 0.05 s at rate 10 covers 1 - e^-0.5, about 0.39, at FULL, and 1 - e^-1.11, about 0.67,
        // at QUICK.
        return 1.0f - (float) Math.exp(-deltaSeconds * rate / this.timeFactor);
    }
}
