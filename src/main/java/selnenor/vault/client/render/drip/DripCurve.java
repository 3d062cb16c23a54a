package selnenor.vault.client.render.drip;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A value driven by level steps: it begins at {@code start}, grows at
 * {@code growth} per step and approaches {@code ceiling}.
 */
@OnlyIn(Dist.CLIENT)
record DripCurve(float start, float growth, float ceiling) {

    /**
     * Spans smaller than this count as flat.
     */
    private static final float FLAT_SPAN = 1.0E-6f;

    /** The value {@code steps} past the start. When growth points away from the ceiling it changes linearly, never below zero. */
    float at(int steps) {
        float span = ceiling - start;
        // This also avoids dividing by a near-zero span below.
        if (growth == 0.0f || Math.abs(span) < FLAT_SPAN) {
            return start;
        }
        if (Math.signum(span) != Math.signum(growth)) {
            return Math.max(0.0f, start + growth * steps);
        }
        // Approaches the ceiling exponentially, starting with slope growth.
        return ceiling - span * (float) Math.exp(-steps * growth / span);
    }

    /** {@link #at} counted from {@code fromLevel}; zero below it. */
    float from(int level, int fromLevel) {
        return level >= fromLevel ? at(level - fromLevel) : 0.0f;
    }
}
