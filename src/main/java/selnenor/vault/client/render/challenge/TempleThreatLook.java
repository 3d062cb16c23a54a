/*
 * Builds, once at class load, 33 palettes blended over threat 0..1 and hands them out by rounding
 * threat to the nearest step, so the floor, the eyes and the bar all read shared instances.
 * buildRamp fills the array, and palette, barRgb and eyeRgb only read it.
 */
package selnenor.vault.client.render.challenge;

import selnenor.vault.client.render.boss.floor.FloorTelegraphLook;
import selnenor.vault.client.util.color.ColorUtil;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Watchers' threat ramp: a precomputed run of {@link FloorTelegraphLook} palettes over a 0..1 threat value.
 * <p>
 * The eyes on the walls and the visibility bar both read this ramp: MARK blends into DANGER up to the hinge, DANGER
 * into HEAVY past it.
 */
@OnlyIn(Dist.CLIENT)
public final class TempleThreatLook {
    /**
     * 32 steps give 33 entries, one every 1/32 ≈ 0.031; threat 0.4 maps to round(12.8) = index 13.
     */
    private static final int STEPS = 32;

    /** The threat share at which the ramp reaches DANGER. */
    private static final float CALM_UNTIL = 0.5F;

    private static final FloorTelegraphLook.Palette[] RAMP = buildRamp();

    private TempleThreatLook() {}

    /** The whole ramp for a threat in {@code [0, 1]}: stable instances, so it is safe to use as a cache key. */
    public static FloorTelegraphLook.Palette palette(float threat) {
        // Threat is first passed through Mth.m_14036_ with bounds 0 and 1, keeping the index
        // within 0..32.
        return RAMP[Math.round(Mth.m_14036_(threat, 0.0F, 1.0F) * STEPS)];
    }

    /** The visibility bar's fill colour: the ramp's painted fill. */
    public static int barRgb(float threat) {
        return palette(threat).fill();
    }

    /** The eyes' glow colour: the ramp's solid edge. */
    public static int eyeRgb(float threat) {
        return palette(threat).edge();
    }

    private static FloorTelegraphLook.Palette[] buildRamp() {
        FloorTelegraphLook.Palette[] ramp = new FloorTelegraphLook.Palette[STEPS + 1];

        for (int i = 0; i <= STEPS; i++) {
            // i = 16 is exactly the hinge, t 0.5, giving pure DANGER from the first branch; i =
            // 24, t 0.75, blends DANGER into HEAVY by 0.5.
            float t = i / (float) STEPS;

            // Up to the hinge MARK blends into DANGER, past it DANGER blends into HEAVY.
            ramp[i] = t <= CALM_UNTIL
                    ? mix(FloorTelegraphLook.MARK, FloorTelegraphLook.DANGER, t / CALM_UNTIL)
                    : mix(FloorTelegraphLook.DANGER, FloorTelegraphLook.HEAVY, (t - CALM_UNTIL) / CALM_UNTIL);
        }

        return ramp;
    }

    /**
     * Every palette channel is blended with the same factor t.
     */
    private static FloorTelegraphLook.Palette mix(FloorTelegraphLook.Palette from, FloorTelegraphLook.Palette to, float t) {
        return new FloorTelegraphLook.Palette(
                ColorUtil.mixRgb(from.edge(), to.edge(), t),
                ColorUtil.mixRgb(from.fill(), to.fill(), t),
                ColorUtil.mixRgb(from.hot(), to.hot(), t),
                ColorUtil.mixRgb(from.dim(), to.dim(), t),
                ColorUtil.mixRgb(from.flash(), to.flash(), t),
                ColorUtil.mixRgb(from.scorch(), to.scorch(), t));
    }
}
