package selnenor.vault.client.gui.helper;

import java.util.function.Function;

/**
 * Easing curves over a progress value. Input is clamped to 0..1; each curve maps 0 to 0 and 1
 * to 1, except BUMP, which rises from 0 to 1 at the middle and falls back to 0 at the end.
 */
public enum Easing {

    LINEAR(t -> t),
    EASE_IN_QUAD(t -> t * t),
    EASE_OUT_QUAD(t -> 1f - (1f - t) * (1f - t)),
    EASE_IN_OUT_QUAD(t -> t < 0.5f ? 2f * t * t : 1f - (float) Math.pow(-2f * t + 2f, 2) / 2f),
    EASE_IN_CUBIC(t -> t * t * t),
    EASE_OUT_CUBIC(t -> 1f - (float) Math.pow(1f - t, 3)),
    EASE_IN_OUT_CUBIC(t -> t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f),
    EASE_IN_SINE(t -> 1f - (float) Math.cos(t * Math.PI / 2.0)),
    EASE_OUT_SINE(t -> (float) Math.sin(t * Math.PI / 2.0)),
    EASE_IN_OUT_SINE(t -> (float) (-(Math.cos(Math.PI * t) - 1.0) / 2.0)),
    /** Overshoots past 1 near the end, then settles back on 1. */
    EASE_OUT_BACK(t -> {
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        return 1f + c3 * (float) Math.pow(t - 1f, 3) + c1 * (float) Math.pow(t - 1f, 2);
    }),
    SMOOTHSTEP(t -> t * t * (3f - 2f * t)),
    /** A half sine: 0 at the ends, 1 at the middle. */
    BUMP(t -> (float) Math.sin(t * Math.PI));

    private final Function<Float, Float> function;

    Easing(Function<Float, Float> function) {
        // The stored function clamps its input, so callers may pass progress slightly outside 0..1.
        this.function = t -> function.apply(Math.max(0f, Math.min(1f, t)));
    }

    public Function<Float, Float> getFunction() {
        return this.function;
    }

    public float calc(float progress) {
        return this.function.apply(progress);
    }

    /**
     * A wave with its peak in the middle: see {@link #waveCalc(float, float, Easing, Easing)}.
     */
    public static float waveCalc(float progress, Easing rise, Easing fall) {
        return waveCalc(progress, 0.5f, rise, fall);
    }

    /**
     * Rises from 0 to 1 along {@code rise} while progress goes from 0 to {@code peak}, then falls
     * from 1 back to 0 along {@code fall} while progress goes from {@code peak} to 1.
     */
    public static float waveCalc(float progress, float peak, Easing rise, Easing fall) {
        progress = Math.max(0f, Math.min(1f, progress));
        if (progress < peak) {
            return rise.calc(progress / peak);
        }
        if (peak >= 1f) {
            return 1f;
        }
        return 1f - fall.calc((progress - peak) / (1f - peak));
    }

}
