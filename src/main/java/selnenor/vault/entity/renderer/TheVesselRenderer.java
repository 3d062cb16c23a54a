package selnenor.vault.entity.renderer;

import selnenor.vault.client.render.vessel.VesselFightClient;
import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.entity.model.TheVesselModel;
import selnenor.vault.entity.renderer.greed.GreedGlowLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

/**
 * Geo renderer for the vessel boss, drawn 1.5x its model size with a whole-model glow layer whose
 * strength and colour are chosen per frame by the two methods below.
 */
public class TheVesselRenderer extends GeoEntityRenderer<TheVesselEntity> {

    private static final float RENDER_SCALE = 1.5F;

    // Exposed pulses the gold cracks; staggered flushes stark white-blue; awakening stages glow their own colour
    private static final int EXPOSED_GOLD = 0xF2C94C;
    private static final int STAGGERED_ICE = 0xBFE8FF;
    private static final double EXPOSED_GLOW_BASE = 0.18;
    private static final double EXPOSED_GLOW_PULSE = 0.17;
    private static final double EXPOSED_PULSE_TICKS_PER_RADIAN = 2.5; // slow heartbeat, not strobe
    private static final double STAGGERED_GLOW = 0.30;

    // AWAKENING_* govern the calm between-stage glow whenever the vessel is neither exposed nor
    // staggered.
    private static final double AWAKENING_GLOW_BASE = 0.015;
    private static final double AWAKENING_GLOW_PER_LEVEL = 0.010;
    private static final double AWAKENING_PULSE_RADIANS_PER_TICK = 0.125;
    private static final double AWAKENING_PULSE_LOW = 0.6;
    private static final double AWAKENING_PULSE_RANGE = 0.4;

    public TheVesselRenderer(EntityRendererProvider.Context context) {
        super(context, new TheVesselModel());
        this.widthScale = RENDER_SCALE;
        this.heightScale = RENDER_SCALE;
        this.addLayer(GreedGlowLayer.wholeModel(
                this,
                TheVesselModel.MODEL,
                TheVesselModel.TEXTURE,
                TheVesselRenderer::glowStrength,
                TheVesselRenderer::glowRgb
        ));
    }

    // Staggered glow dominates, exposed pulses on a slow sine, and otherwise a calm glow
    // grows with the awakening level.
    private static double glowStrength(TheVesselEntity vessel) {
        // Staggered is checked before exposed, so a vessel flagged as both shows the staggered
        // glow. glowRgb keeps the same order so the colour always matches the strength branch.
        if (vessel.isStaggeredVisual()) {
            return STAGGERED_GLOW;
        }
        if (vessel.isExposedVisual()) {
            // Swings between 0.01 and 0.35. One full cycle takes about 15.7 ticks (2π × 2.5).
            return EXPOSED_GLOW_BASE + EXPOSED_GLOW_PULSE * Math.sin(vessel.f_19797_ / EXPOSED_PULSE_TICKS_PER_RADIAN);
        }

        VesselFightClient.AwakeningInfo awakening = VesselFightClient.awakeningOf(vessel);
        if (awakening == null) {
            // No awakening info means no glow at all.
            return 0.0;
        }

        // Awakening depth shows as a slowly pulsing aura that grows with the level.
        double slow = 0.5 + 0.5 * Math.sin(vessel.f_19797_ * AWAKENING_PULSE_RADIANS_PER_TICK);
        // The multiplier runs from 0.6 to 1.0. At level 3 the peak is 0.045 (0.015 + 0.03) and the
        // trough is 0.027.
        return (AWAKENING_GLOW_BASE + AWAKENING_GLOW_PER_LEVEL * awakening.level())
                * (AWAKENING_PULSE_LOW + AWAKENING_PULSE_RANGE * slow);
    }

    private static int glowRgb(TheVesselEntity vessel) {
        if (vessel.isStaggeredVisual()) {
            return STAGGERED_ICE;
        }
        if (vessel.isExposedVisual()) {
            return EXPOSED_GOLD;
        }
        VesselFightClient.AwakeningInfo awakening = VesselFightClient.awakeningOf(vessel);
        // The gold fallback pairs with a strength of 0, so it does not show.
        return awakening == null ? EXPOSED_GOLD : awakening.color();
    }
}
