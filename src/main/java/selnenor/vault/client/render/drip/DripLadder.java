package selnenor.vault.client.render.drip;

import selnenor.vault.client.util.color.ColorUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * All the tuning values, in one place. Every lever is a {@link DripCurve}; {@link #lookFor(int)}
 * samples those curves at a level and assembles the look. Levels without a climb colour return
 * {@link Optional#empty()}.
 */
@OnlyIn(Dist.CLIENT)
public final class DripLadder {

    /** Outward sheen, off until this level. */
    private static final int SHEEN_FROM = 1;
    private static final DripCurve SHEEN = new DripCurve(0.04F, 0.008F, 0.2F);

    /** The emissive outline ring hugging the model, off until this level. */
    private static final int OUTLINE_FROM = 1;
    private static final DripCurve OUTLINE = new DripCurve(0.16F, 0.02F, 0.5F);

    /** A second, outer ring, off until this level. */
    private static final int AURA_FROM = 10;
    private static final DripCurve AURA = new DripCurve(0.05F, 0.008F, 0.18F);

    /** Ring width in model pixels, snapped to whole steps of {@link #RING_WIDTH_STEP_PIXELS}. */
    private static final DripCurve RING_WIDTH_PIXELS = new DripCurve(0.5F, 0.02F, 0.75F);
    private static final float RING_WIDTH_STEP_PIXELS = 0.25F;
    private static final boolean OUTLINE_BREATHES = true;

    /** The breath: its depth and period, off until this level; the period never drops below
     *  {@link #SHORTEST_BREATH_MS}. */
    private static final int PULSE_FROM = 1;
    private static final DripCurve PULSE_DEPTH = new DripCurve(0.1F, 0.01F, 0.3F);
    private static final DripCurve ONE_BREATH_MS = new DripCurve(4200.0F, -140.0F, 1500.0F);
    private static final int SHORTEST_BREATH_MS = 300;

    /** The look's glow colour seeping evenly through the face, off until this level. */
    private static final int INNER_LIGHT_FROM = 12;
    private static final DripCurve INNER_LIGHT = new DripCurve(0.08F, 0.02F, 0.45F);

    /**
     * Flame levers, all starting at {@link #FLAME_FROM}.
     */
    private static final int FLAME_FROM = 1;
    private static final DripCurve FLAME_STRENGTH = new DripCurve(0.6F, 0.05375F, 1.5F);
    private static final DripCurve FLAME_PERIOD_MS = new DripCurve(6000.0F, -70.0F, 5000.0F);
    private static final DripCurve FLAME_CLIMB_MS = new DripCurve(650.0F, -18.0F, 380.0F);
    private static final DripCurve FLAME_TRAIL = new DripCurve(0.18F, 0.012F, 0.45F);
    private static final DripCurve FLAME_TIP_FLECKS = new DripCurve(3.0F, 0.6F, 24.0F);
    /** … and the sparks climbing off it, from FLAME_SPARKS_FROM. */
    private static final int FLAME_SPARKS_FROM = 6;
    private static final DripCurve FLAME_SPARKS = new DripCurve(2.0F, 0.5F, 14.0F);

    /** Falling drops (0 = none), off until this level. */
    private static final int DRIPS_FROM = 8;
    private static final DripCurve DRIPS_PER_SECOND = new DripCurve(0.8F, 0.5F, 14.0F);

    /** Embers rising from the face (0 = none), off until this level. */
    private static final int EMBERS_FROM = 16;
    private static final DripCurve EMBERS_PER_SECOND = new DripCurve(1.0F, 0.45F, 10.0F);

    /** Prismatic motion: the band count and cycle period grow with each level past this one. */
    private static final int PRISMATIC_MOTION_FROM = 20;
    private static final DripCurve PRISMATIC_BANDS = new DripCurve(1.0F, 0.15F, 4.0F);
    private static final DripCurve PRISMATIC_CYCLE_MS = new DripCurve(3600.0F, -120.0F, 900.0F);
    /** The hue cycle's shortest period. */
    private static final int SHORTEST_PRISMATIC_CYCLE_MS = 150;

    /** How far the drip highlight shade is lifted toward white. */
    private static final float DRIP_HIGHLIGHT_LIFT = 0.35F;
    /** The darkest drip shade: the glow mixed toward black by this much. */
    private static final float DRIP_SHADOW_DARKEN = 0.25F;
    /** Ember and spark shades, lifted toward white by these amounts. */
    private static final float EMBER_LIFT = 0.45F;
    private static final float SPARK_LIFT = 0.55F;
    /** At this prismatic amount and above, the particles take wheel hues instead of the glow's
     *  own shades. */
    private static final float RAINBOW_PARTICLES_FROM_PRISMATIC = 0.5F;
    /** How many wheel hues the rainbow particles use. */
    private static final int RAINBOW_PARTICLE_HUES = 6;
    private static final int BLACK_RGB = 0x000000;

    private static final Map<Integer, Optional<DripLook>> LOOKS_BY_LEVEL = new ConcurrentHashMap<>();

    private DripLadder() {}

    /** The look for one drip level, memoized per level. */
    public static Optional<DripLook> lookFor(int level) {
        // computeIfAbsent also stores Optional.empty(), so a level without a climb colour is
        // worked out once, like any other. Each distinct level asked for adds one entry that is
        // never removed. computeLook must not call lookFor: a ConcurrentHashMap mapping function
        // may not update the same map.
        return LOOKS_BY_LEVEL.computeIfAbsent(level, DripLadder::computeLook);
    }

    /** Whether climbing from {@code levelBefore} to {@code levelAfter} passes a climb stop, i.e.
     *  reaches a new look. */
    public static boolean reachesNewLook(int levelBefore, int levelAfter) {
        // A stop counts only if it is strictly above levelBefore and at or below levelAfter. Equal
        // levels or a drop in level always give false.
        return DripClimb.stops().stream()
                .anyMatch(stop -> stop.level() > levelBefore && stop.level() <= levelAfter);
    }

    private static Optional<DripLook> computeLook(int level) {
        return DripClimb.colourAt(level).map(colour -> {
            var idle = level >= OUTLINE_FROM;
            // Rings: 0 below OUTLINE_FROM, 1 from OUTLINE_FROM, 2 from AURA_FROM (level 10).
            var rings = (idle ? 1 : 0)
                    + (idle && level >= AURA_FROM ? 1 : 0);
            // Snapped to quarter pixels with a floor of one step. For example, a curve value of
            // 0.6 gives round(2.4) = 2 steps, so 0.5 pixels. Below OUTLINE_FROM the width is 1.0,
            // but no ring is drawn then.
            var ringWidth = idle
                    ? Math.max(RING_WIDTH_STEP_PIXELS,
                            Math.round(RING_WIDTH_PIXELS.at(level - OUTLINE_FROM) / RING_WIDTH_STEP_PIXELS)
                                    * RING_WIDTH_STEP_PIXELS)
                    : 1.0F;
            // Zero up to PRISMATIC_MOTION_FROM, then one step per level beyond it: level 23 gives
            // 3.
            var prismaticSteps = Math.max(0, level - PRISMATIC_MOTION_FROM);
            // From this prismatic amount up, the particles take wheel hues instead of the glow's
            // own shades.
            var rainbow = colour.prismatic() >= RAINBOW_PARTICLES_FROM_PRISMATIC;
            var glow = colour.rgb();
            // Rainbow drops use the six wheel hues unlifted. Otherwise there are three shades: the
            // glow itself, a highlight and a shadow.
            var glowLights = rainbow
                    ? rainbowColours(0.0F)
                    : new int[] {glow,
                            ColorUtil.liftTowardWhite(glow, DRIP_HIGHLIGHT_LIFT),
                            ColorUtil.mixRgb(glow, BLACK_RGB, DRIP_SHADOW_DARKEN)};
            var emberLights = rainbow
                    ? rainbowColours(EMBER_LIFT)
                    : new int[] {ColorUtil.liftTowardWhite(glow, EMBER_LIFT)};
            var sparkLights = rainbow
                    ? rainbowColours(SPARK_LIFT)
                    : new int[] {ColorUtil.liftTowardWhite(glow, SPARK_LIFT)};

            // The strength array always holds two entries, ring 0 and the aura, whatever the ring
            // count. The breath period is floored at 300 ms and the depth capped at 1.
            return new DripLook(
                    colour.stopName(),
                    glow,
                    colour.prismatic(),
                    PRISMATIC_BANDS.at(prismaticSteps),
                    Math.max(SHORTEST_PRISMATIC_CYCLE_MS,
                            Math.round(PRISMATIC_CYCLE_MS.at(prismaticSteps))),
                    SHEEN.from(level, 1),
                    INNER_LIGHT.from(level, INNER_LIGHT_FROM),
                    DripFlame.of(
                            FLAME_STRENGTH.from(level, FLAME_FROM),
                            FLAME_PERIOD_MS.from(level, FLAME_FROM),
                            FLAME_CLIMB_MS.from(level, FLAME_FROM),
                            FLAME_TRAIL.from(level, FLAME_FROM),
                            FLAME_TIP_FLECKS.from(level, FLAME_FROM),
                            FLAME_SPARKS.from(level, FLAME_SPARKS_FROM)),
                    rings,
                    ringWidth,
                    new float[] {OUTLINE.from(level, OUTLINE_FROM), AURA.from(level, AURA_FROM)},
                    true,
                    Math.max(SHORTEST_BREATH_MS,
                            Math.round(ONE_BREATH_MS.from(level, PULSE_FROM))),
                    Math.min(1.0F, PULSE_DEPTH.from(level, PULSE_FROM)),
                    DRIPS_PER_SECOND.from(level, DRIPS_FROM),
                    glowLights,
                    EMBERS_PER_SECOND.from(level, EMBERS_FROM),
                    emberLights,
                    sparkLights);
        });
    }

    /** The wheel hues, washed toward white like the static shades (saturation
     *  {@link DripLook#PRISMATIC_SATURATION}). */
    private static int[] rainbowColours(float whiteLift) {
        // Hue i sits at i/6 of the wheel (0, 1/6 … 5/6). The fraction never reaches 1, so hue 0 is
        // not repeated.
        var hues = new int[RAINBOW_PARTICLE_HUES];
        for (var hue = 0; hue < RAINBOW_PARTICLE_HUES; hue++) {
            hues[hue] = ColorUtil.liftTowardWhite(
                    DripClimb.hueRgb((float) hue / RAINBOW_PARTICLE_HUES, DripLook.PRISMATIC_SATURATION),
                    whiteLift);
        }
        return hues;
    }
}
