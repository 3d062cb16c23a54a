package selnenor.vault.client.render.drip;

import selnenor.vault.client.util.color.ColorUtil;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One rung of the ladder, sampled by {@link DripLadder#lookFor(int)} at whatever level the gear
 * carries.
 */
@OnlyIn(Dist.CLIENT)
public record DripLook(
        String stopName,
        int glowRgb,
        /** 0 = the static glow; above 0 mixes the hue cycle in by this amount. */
        float prismatic,
        /** How many hue bands the shimmer spans across the surface. */
        float prismaticBands,
        int prismaticCycleMs,
        /** Outward sheen (0 = none). */
        float sheen,
        /** The glow seeping evenly through the face (0 = none). */
        float innerLight,
        /** The flame rung. */
        DripFlame flame,
        /** Emissive outline rings drawn around the model. */
        int outlineRings,
        /** Ring width in model pixels (1/16). */
        float outlineWidthPixels,
        /** Strength per emissive ring (index 0 = the ring hugging the model). */
        float[] outlineRingStrengths,
        boolean outlinePulses,
        /** Period of the breath. */
        int breathPeriodMs,
        /** Brightness swing of the breath. */
        float pulseDepth,
        /** Falling drops per second (0 = none). */
        float dripsPerSecond,
        /** Drop shades. */
        int[] dripColors,
        /** Rising embers per second (0 = none). */
        float embersPerSecond,
        /** Ember shades. */
        int[] emberColors,
        /** Spark shades. */
        int[] sparkColors
) {
    /** Saturation of the wheel hues the prismatic look mixes in. */
    static final float PRISMATIC_SATURATION = 0.82F;
    /**
     * Brightness factor of the breath at this instant: a sine between 1 - depth and 1.
     */
    public float pulseAt(long millis, float phaseOffset, float depthScale) {
        // The cap keeps the low point, 1 - depth, at or above 0 whatever depthScale is.
        var depth = Math.min(1.0F, pulseDepth * depthScale);
        // Taking millis modulo the period first keeps the fraction precise. breathPeriodMs must be
        // above 0, or the long modulo throws ArithmeticException. Adding the offset and taking % 1
        // shifts the phase without changing the period.
        var phase = (float) ((double) (millis % breathPeriodMs) / breathPeriodMs + phaseOffset) % 1.0F;
        // With depth 0.3 the factor swings between 0.7 and 1.0. At phase 0 the sine is 0, giving
        // 0.85.
        return 1.0F - depth + depth * (0.5F + 0.5F * (float) Math.sin(phase * Math.PI * 2.0));
    }

    public boolean drips() {
        return dripsPerSecond > 0.0F;
    }

    /**
     * The base colour at this instant: the static glow, or the glow mixed with the hue cycle when
     * the look is prismatic.
     */
    public int rgbAt(long millis) {
        // A static look returns early and never reads prismaticCycleMs.
        if (prismatic <= 0.0F) {
            return glowRgb;
        }
        // The fraction lies in [0, 1). For example, millis 5000 with a 3600 ms cycle gives
        // 1400/3600 ≈ 0.39.
        return prismaticRgb((float) (millis % prismaticCycleMs) / prismaticCycleMs);
    }

    /** The glow mixed toward the wheel hue at {@code fraction} (0..1) by the prismatic amount. */
    int prismaticRgb(float fraction) {
        return ColorUtil.mixRgb(glowRgb,
                DripClimb.hueRgb(fraction, PRISMATIC_SATURATION),
                prismatic);
    }
}
