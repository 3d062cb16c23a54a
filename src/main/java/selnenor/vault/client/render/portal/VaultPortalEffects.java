package selnenor.vault.client.render.portal;

import selnenor.vault.client.particles.DelayedPixelParticle;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.init.ModParticles;
import selnenor.vault.init.ModSounds;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side particles and sound of a modern vault portal. Nothing is sent over the
 * network; everything is derived from the portal's ticks since ignition.
 *
 * <p>One ignition reads as: sparks lap the frame, the surface fills, a burst fires as the
 * fill completes together with the ignition cue, and afterwards the portal keeps up a
 * steady stream of drips, motes and its flavour's extras. Steady rates are per second.
 */
@OnlyIn(Dist.CLIENT)
public final class VaultPortalEffects {

    /**
     * Divides the per-second figures to get the per-tick velocities the particles take.
     */
    static final double TICKS_PER_SECOND = 20;

    /* ----------------------------------------------------------------- timings
     *
     * All in client ticks since ignition. */

    /** How long the sparks take to run around the frame. */
    static final double SPARK_LAP_TICKS = 12.0;

    /** The surface fills once the sparks finish lapping. */
    static final double FILL_TICKS = 10.0;

    /** How long the flash after the fill takes to fade. */
    static final double FLASH_TICKS = 6.4;

    /** The flash's strength at its peak. */
    static final double FLASH_STRENGTH = 0.9;

    /**
     * 22 ticks. The burst, the flash and the steady effects all start here.
     */
    static final double IGNITION_TICKS = SPARK_LAP_TICKS + FILL_TICKS;

    /* ----------------------------------------------------------------- sparks */

    /** Spark runs, one clockwise and one anticlockwise. */
    private static final int SPARK_PATHS = 2;

    /** Trail points per run, each a little behind the previous one. */
    private static final int SPARK_STEPS = 3;
    /**
     * Measured in blocks along the perimeter, so the three points span 0.24 blocks.
     */
    private static final double SPARK_STEP_BEHIND = 0.12;

    private static final int SPARK_TRAIL_TICKS = 8;

    private static final int SPARK_PIXELS = 2;
    private static final double SPARK_LIFT = 0.01;
    private static final double SPARK_DRAG = 0.9;

    /** How far out of the plane the sparks are spawned. */
    private static final double SPARK_OUT_OF_PLANE = 0.12;

    /* ------------------------------------------------------------ ignition burst */

    /** Particles in the burst, before scaling for the particle setting. */
    private static final int BURST_COUNT = 60;

    private static final int BURST_PIXELS = 2;
    private static final double BURST_SPEED_PER_SECOND = 3.4;
    private static final double BURST_LIFE_TICKS = 15.2;

    private static final double BURST_GRAVITY = 0.025;
    private static final double BURST_DRAG = 0.92;

    private static final double BURST_OUT_OF_PLANE = 0.15;

    /** How many ticks late the burst and the cue may still be played. */
    private static final int BURST_LATE_TICKS = 4;

    /** The ignition cue plays at this share of the fill. */
    private static final double CUE_AT_FILL_SHARE = 0.85;
    private static final float CUE_VOLUME = 0.8F;
    private static final float CUE_PITCH = 1.0F;

    /* ----------------------------------------------------------------- drips */

    private static final float DRIPS_PER_SECOND_PER_BLOCK_WIDE = 1.3F;

    /** Drips start anywhere from the lower edge up to this height. */
    private static final double DRIP_START_HEIGHT = 0.45;

    /** Drips keep this distance from both ends of the lower edge. */
    private static final double DRIP_EDGE_MARGIN = 0.1;

    private static final int DRIP_PIXELS = 2;

    private static final double DRIP_GRAVITY = 0.05;

    /**
     * With DRIP_OUTWARD_SHARE this gives 1.0 / 20 * 0.4 = 0.02 blocks per tick away from the face.
     */
    private static final double DRIP_OUTWARD_PER_SECOND = 1.0;

    private static final double DRIP_OUTWARD_SHARE = 0.4;

    private static final double DRIP_DRAG = 0.98;

    private static final double DRIP_OUT_OF_PLANE = 0.13;

    /* ----------------------------------------------------------------- motes */

    private static final float MOTES_PER_SECOND_PER_BLOCK = 0.5F;

    /** On portals with a lower edge, motes start only in this lower share of the height. */
    private static final double MOTE_START_HEIGHT_SHARE = 0.7;

    private static final int MOTE_PIXELS = 1;
    /**
     * 0.25 / 20 = 0.0125 blocks per tick upward.
     */
    private static final double MOTE_RISE_PER_SECOND = 0.25;
    /**
     * Scaled by 0.7..1.3, giving 23.8..44.2 ticks, which rounds to 24..44.
     */
    private static final double MOTE_LIFE_TICKS = 34.0;
    /**
     * Divided by 20 and centred on zero, this gives a sideways drift of up to ±0.0045 blocks per
     * tick.
     */
    private static final double MOTE_SWAY = 0.18;

    /** The highest a mote may rise above where it started. */
    private static final double MOTE_HIGHEST_RISE = 1.2;

    /**
     * Motes start between 0.15 and 0.35 blocks out from the centre plane.
     */
    private static final double MOTE_OUT_OF_PLANE_MIN = 0.15;
    private static final double MOTE_OUT_OF_PLANE_SPREAD = 0.2;

    private static final float MOTE_HOLD = 0.2F;
    private static final float MOTE_FADE_IN = 0.2F;

    /** The share of white blended into the tint for the lighter particle colour. */
    private static final float LIGHT_TINT_SHARE = 0.6F;

    private static final float RAINBOW_MOTE_SATURATION = 0.55F;

    /**
     * This is the third argument to blendColors with WHITE, in the same position as
     * LIGHT_TINT_SHARE.
     */
    private static final float RAINBOW_MOTE_COLOUR_SHARE = 0.8F;

    /** The remainder of god-coloured motes use the light tint. */
    private static final double GOD_MOTE_CHANCE = 0.60;

    /* ----------------------------------------------------------------- sprites */

    /** Greed coins drifting out of the portal. */
    private static final float COINS_PER_SECOND = 0.69F;

    /** Embers drifting out of the portal. */
    private static final float EMBERS_PER_SECOND = 0.60F;

    /** Sprites keep this distance from the portal's edges. */
    private static final double SPRITE_EDGE_MARGIN = 0.3;

    private static final double SPRITE_OUT_OF_PLANE = 0.15;

    /**
     * Sprite and sprinkle velocities are already per tick and are not divided by TICKS_PER_SECOND.
     */
    private static final double SPRITE_DRIFT_ALONG = 0.01;
    private static final double SPRITE_RISE = 0.012;

    private static final double SPRITE_OUTWARD = 0.022;

    /* ---------------------------------------------------------------- sprinkles */

    /** Confetti thrown out of the portal, rising and then falling. */
    private static final float SPRINKLES_PER_SECOND = 6.5F;

    /** The confetti palette. */
    private static final int[] SPRINKLE_COLORS = {
        0xFFFFFF,   // white
        0xFFE066,   // yellow
        0x7FD3FF,   // sky blue
        0x9BE37F,   // green
        0xFF8FC7,   // pink
        0xC9A0FF,   // lilac
    };

    private static final double SPRINKLE_DRIFT_ALONG = 0.04;

    /**
     * Both the rise and the outward throw fall in 0.03..0.07 blocks per tick.
     */
    private static final double SPRINKLE_RISE_MIN = 0.03;
    private static final double SPRINKLE_RISE_SPREAD = 0.04;
    private static final double SPRINKLE_OUTWARD_MIN = 0.03;
    private static final double SPRINKLE_OUTWARD_SPREAD = 0.04;
    private static final double SPRINKLE_GRAVITY = 0.03;
    private static final double SPRINKLE_DRAG = 0.95;

    /* The heartbeat of portals whose flavour beats like a heart. */

    private static final double RAID_PULSE_STRENGTH = 0.30;

    private static final double RAID_DEPTH_DARKER = 0.10;

    private static final double RAID_BEAT_TICKS = 32.0;

    /** The darkest depth a beating portal may get. */
    private static final double MOST_DEPTH_DARK = 0.9;

    /**
     * Also used as the RGB mask that drops the alpha byte.
     */
    private static final int WHITE = 0xffffff;

    /** Cached so that picking a god colour does not clone the values array. */
    private static final VaultGod[] GODS = VaultGod.values();

    private VaultPortalEffects() {
    }

    /** How far the surface is filled, 0..1. */
    static double fillShare(double ticksSinceIgnition) {
        // The surface stays empty until the sparks finish lapping.
        if (ticksSinceIgnition < SPARK_LAP_TICKS) {
            return 0;
        }
        // For example, tick 17 gives 5 / 10 = 0.5, and from tick 22 on the surface is full.
        double filling = ticksSinceIgnition - SPARK_LAP_TICKS;
        return Math.min(1, filling / FILL_TICKS);
    }

    /** The flash's strength after the fill, fading to 0. */
    static double flash(double ticksSinceIgnition) {
        if (ticksSinceIgnition < IGNITION_TICKS) {
            return 0;
        }
        double decaying = ticksSinceIgnition - IGNITION_TICKS;
        // At tick 22 the flash is 0.9, at 25.2 it is 0.45, and from 28.4 it is 0.
        return Math.max(0, 1 - decaying / FLASH_TICKS) * FLASH_STRENGTH;
    }

    /** The surface's heartbeat brightening; 0 for flavours that don't beat. */
    static double pulse(VaultPortalFlavour flavour, double ticks) {
        if (!flavour.beatsLikeAHeart()) {
            return 0;
        }
        // The phase runs 0..1 over a 32-tick beat of 1.6 seconds, for non-negative ticks.
        double phase = (ticks % RAID_BEAT_TICKS) / RAID_BEAT_TICKS;
        /* A lub-dub: a strong beat followed by a weaker one. */
        double beat = 0.6 * thump(phase, 0.05) + 0.35 * thump(phase, 0.20);
        // At most 0.6 * 0.30 = 0.18.
        return beat * RAID_PULSE_STRENGTH;
    }

    /** How dark the surface's depth is; a little darker for beating portals. */
    static double depthDark(VaultPortalFlavour flavour) {
        double base = 0.50;
        if (!flavour.beatsLikeAHeart()) {
            return base;
        }
        // Beating portals get 0.53. The MOST_DEPTH_DARK cap only matters if the base or the step
        // grows.
        return Math.min(MOST_DEPTH_DARK, base + 0.03);
    }

    /** A short peak around {@code at}, 0 elsewhere. */
    private static double thump(double phase, double at) {
        // This is 1 at `at` and falls linearly to 0 at 1/14 (about 0.071) of the cycle on either
        // side.
        return Math.max(0, 1 - 14 * Math.abs(phase - at));
    }

    /** One client tick of effects for one portal. */
    static void tick(ClientLevel level, VaultPortalSurfaceLayer.PortalState portal, int tintRgb, RandomSource rng) {
        double since = portal.ticksSinceIgnition(ClientScheduler.INSTANCE.getTick());
        VaultPortalExtent extent = portal.extent();
        /* The tint, only lighter. */
        int light = ColorUtil.blendColors(tintRgb, WHITE, LIGHT_TINT_SHARE);

        /* ---- the spark run ------------------------------------------------------- */
        if (since < SPARK_LAP_TICKS) {
            spawnSparks(level, extent, since, light, rng);
        }

        /* ---- the ignition burst -------------------------------------------------- */
        if (!portal.isBurstDone() && since >= IGNITION_TICKS) {
            portal.markBurstDone();
            if (since <= IGNITION_TICKS + BURST_LATE_TICKS) {
                spawnBurst(level, extent, tintRgb, light, rng);
            }
        }

        /* ---- the ignition cue: played shortly before the fill completes, and still
           played when arriving a few ticks late. */
        double cueTick = SPARK_LAP_TICKS + FILL_TICKS * CUE_AT_FILL_SHARE;
        // Same once-only rule as the burst: cueTick is 12 + 10 * 0.85 = 20.5, so the cue plays
        // only if first reached by tick 24.5.
        if (!portal.isCueDone() && since >= cueTick) {
            portal.markCueDone();
            if (since <= cueTick + BURST_LATE_TICKS) {
                Vec3 centre = extent.centre();
                level.m_7785_(centre.f_82479_, centre.f_82480_, centre.f_82481_, ModSounds.PORTAL_IGNITE,
                        SoundSource.BLOCKS, CUE_VOLUME, CUE_PITCH, false);
            }
        }

        /* ---- the steady surface: the drip line and the motes. ---------------------- */
        if (since < IGNITION_TICKS) {
            // Drips, motes and flavour extras all wait until the fill completes at tick 22.
            return;
        }
        if (extent.hasLowerEdge()) {
            // Drips come off the lower edge, so their rate scales with width only. For example, a
            // 3-wide portal gives 3.9 per second.
            int drips = GreedDripParticle.rollPixelsThisTick(rng, DRIPS_PER_SECOND_PER_BLOCK_WIDE * extent.width());
            for (int i = 0; i < drips; i++) {
                // 30% of drips use the light tint and the rest the plain tint.
                int rgb = rng.nextFloat() < 0.3F ? light : tintRgb;
                spawnDrip(level, extent, rgb, rng);
            }
        }

        // Motes scale with the face's area. For example, a 3x4 portal gives 6 per second.
        int motes = GreedDripParticle.rollPixelsThisTick(rng,
                MOTES_PER_SECOND_PER_BLOCK * extent.width() * extent.height());
        for (int i = 0; i < motes; i++) {
            spawnMote(level, extent, moteColor(portal.flavour(), light, rng), rng);
        }

        /* ---- greed coins and embers ---------------------------------------------- */
        VaultPortalFlavour flavour = portal.flavour();
        if (flavour.dropsGreedCoins()) {
            int coins = GreedDripParticle.rollPixelsThisTick(rng, COINS_PER_SECOND);
            for (int i = 0; i < coins; i++) {
                spawnDriftingSprite(extent, ModParticles.GREED_COIN.get(), rng);
            }
        }
        if (flavour.dropsEmbers()) {
            int embers = GreedDripParticle.rollPixelsThisTick(rng, EMBERS_PER_SECOND);
            for (int i = 0; i < embers; i++) {
                spawnDriftingSprite(extent, ModParticles.PORTAL_EMBER.get(), rng);
            }
        }

        /* ---- confetti ------------------------------------------------------------ */
        if (flavour.sprinkles()) {
            int flecks = GreedDripParticle.rollPixelsThisTick(rng, SPRINKLES_PER_SECOND);
            for (int i = 0; i < flecks; i++) {
                spawnSprinkle(level, extent, rng);
            }
        }
    }

    /** A pale rainbow colour, a god's colour, or the light tint, depending on the flavour. */
    private static int moteColor(VaultPortalFlavour flavour, int light, RandomSource rng) {
        if (flavour.hasRainbowMotes()) {
            // HSBtoRGB sets a full alpha byte; masking with WHITE keeps only the RGB.
            int hue = Color.HSBtoRGB(rng.nextFloat(), RAINBOW_MOTE_SATURATION, 1) & WHITE;
            return ColorUtil.blendColors(hue, WHITE, RAINBOW_MOTE_COLOUR_SHARE);
        }
        // Rainbow motes take precedence, so the god roll is only made for flavours without them.
        if (flavour.hasGodColouredMotes() && rng.nextDouble() < GOD_MOTE_CHANCE) {
            return GODS[rng.nextInt(GODS.length)].getColor();
        }
        return light;
    }

    private static void spawnSparks(ClientLevel level, VaultPortalExtent extent, double ticksSinceIgnition,
                                    int light, RandomSource rng) {
        double perimeter = 2 * (extent.width() + extent.height());
        /* Each run covers half the perimeter over the lap, so the two meet at the end. */
        double headAt = perimeter * (ticksSinceIgnition / SPARK_LAP_TICKS) / 2;

        for (int path = 0; path < SPARK_PATHS; path++) {
            for (int step = 0; step < SPARK_STEPS; step++) {
                /* Trail points lag behind the head. */
                double[] uv = perimeterPoint(extent, headAt - step * SPARK_STEP_BEHIND, path == 0);
                // Every trail point is spawned on each emitting side. That gives 2 * 3 * 2 = 12
                // particles per tick when upright, or 6 when flat.
                for (int side = 0; side < extent.emittingSideCount(); side++) {
                    double towards = extent.emittingSide(side);
                    Vec3 origin = extent.worldPoint(uv[0], uv[1], towards * SPARK_OUT_OF_PLANE);

                    /* The head is white, the trail the light tint. */
                    int rgb = step == 0 ? WHITE : light;

                    add(new DelayedPixelParticle(level, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                            0, SPARK_LIFT, 0, SPARK_DRAG, 0, SPARK_TRAIL_TICKS, new int[]{rgb}, rng)
                            .withPixels(SPARK_PIXELS));
                }
            }
        }
    }

    /**
     * Walks the portal's edge rectangle: {@code [along, up]} in blocks, clockwise or
     * anticlockwise, starting from the midpoint of the lower edge. A negative {@code at}
     * walks backwards from there.
     */
    private static double[] perimeterPoint(VaultPortalExtent extent, double at, boolean clockwise) {
        double w = extent.width();
        double h = extent.height();
        double perimeter = 2 * (w + h);
        double signed = clockwise ? at : -at;
        // The double modulo keeps t in [0, perimeter) even for a negative position, since Java's %
        // keeps the dividend's sign. For example, on a 3x4 portal, -0.24 becomes 13.76.
        double t = ((signed % perimeter) + perimeter) % perimeter;
        // Shifting by w / 2 makes position 0 the midpoint of the lower edge. Continuing the
        // example, 13.76 + 1.5 wraps to 1.26, just left of that midpoint.
        t = (t + w / 2) % perimeter;  /* start the trip from the midpoint of the lower edge */

        if (t < w) {
            return new double[]{t, 0};      /* lower edge, goes right */
        }
        t -= w;
        if (t < h) {
            return new double[]{w, t};      /* right edge, goes up */
        }
        t -= h;
        if (t < w) {
            return new double[]{w - t, h};  /* top edge, goes left */
        }
        t -= w;
        // Here t is in [0, h), so the left edge runs down from h towards 0.
        return new double[]{0, h - t};      /* left edge, goes down */
    }

    private static void spawnBurst(ClientLevel level, VaultPortalExtent extent, int tintRgb, int light,
                                   RandomSource rng) {
        int count = GreedDripParticle.scaleForParticleSetting(BURST_COUNT);
        for (int i = 0; i < count; i++) {
            /* Alternates over the emitting sides. */
            double side = extent.emittingSide(i % extent.emittingSideCount());

            Vec3 origin = extent.worldPoint(
                    rng.nextDouble() * extent.width(), rng.nextDouble() * extent.height(),
                    side * BURST_OUT_OF_PLANE);

            // 3.4 / 20 = 0.17 blocks per tick, scaled by 0.4..1.2 to give 0.068..0.204.
            double speed = BURST_SPEED_PER_SECOND * (0.4 + 0.8 * rng.nextDouble()) / TICKS_PER_SECOND;
            /* Mostly out and up, spreading a little along the plane. */
            double along = (rng.nextDouble() - 0.5) * speed;
            double outward = side * speed;

            // Between 9.12 and 18.24 ticks, which rounds to 9..18.
            double life = BURST_LIFE_TICKS * (0.6 + 0.6 * rng.nextDouble());

            // Burst colours are 30% white, 35% light tint and 35% tint.
            int rgb = rng.nextDouble() < 0.3 ? WHITE : (rng.nextDouble() < 0.5 ? light : tintRgb);

            /* Occasionally one pixel bigger. */
            int pixels = BURST_PIXELS + (rng.nextDouble() < 0.25 ? 1 : 0);

            // The upward speed is 20% to 100% of the particle's speed.
            double up = speed * (0.2 + 0.8 * rng.nextDouble());

            Vec3 velocity = extent.alongVector(along)
                    .m_82549_(extent.outOfPlaneVector(outward))
                    .m_82520_(0, up, 0);

            add(new DelayedPixelParticle(level, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, BURST_DRAG, 0,
                    (int) Math.round(life), new int[]{rgb}, rng)
                    .withPixels(pixels)
                    .withGravity(BURST_GRAVITY));
        }
    }

    private static void spawnDrip(ClientLevel level, VaultPortalExtent extent, int rgb, RandomSource rng) {
        double side = side(extent, rng);
        // This keeps drips in [0.1, width - 0.1), so a 1-wide portal drips between 0.1 and 0.9.
        double along = DRIP_EDGE_MARGIN + rng.nextDouble() * (extent.width() - 2 * DRIP_EDGE_MARGIN);
        double up = rng.nextDouble() * DRIP_START_HEIGHT;

        Vec3 origin = extent.worldPoint(along, up, side * DRIP_OUT_OF_PLANE);
        /* A slight push away from the face. */
        Vec3 outward = extent.outOfPlaneVector(side * (DRIP_OUTWARD_PER_SECOND / TICKS_PER_SECOND) * DRIP_OUTWARD_SHARE);
        DelayedPixelParticle.fallAndSplat(level, origin, outward.f_82479_, outward.f_82480_, outward.f_82481_,
                DRIP_GRAVITY, DRIP_DRAG, rgb, DRIP_PIXELS, rng);
    }

    /** A confetti fleck: thrown up and out of the portal, then falling back down. */
    private static void spawnSprinkle(ClientLevel level, VaultPortalExtent extent, RandomSource rng) {
        double side = side(extent, rng);
        Vec3 origin = extent.worldPoint(
                rng.nextDouble() * extent.width(), rng.nextDouble() * extent.height(),
                side * BURST_OUT_OF_PLANE);

        double along = (rng.nextDouble() - 0.5) * SPRINKLE_DRIFT_ALONG;
        double outward = side * (SPRINKLE_OUTWARD_MIN + rng.nextDouble() * SPRINKLE_OUTWARD_SPREAD);
        double up = SPRINKLE_RISE_MIN + rng.nextDouble() * SPRINKLE_RISE_SPREAD;
        int rgb = SPRINKLE_COLORS[rng.nextInt(SPRINKLE_COLORS.length)];

        Vec3 velocity = extent.alongVector(along).m_82549_(extent.outOfPlaneVector(outward)).m_82520_(0, up, 0);
        DelayedPixelParticle.fallAndSplat(level, origin, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                SPRINKLE_GRAVITY, SPRINKLE_DRAG, rgb, 1, rng);
    }

    private static void spawnMote(ClientLevel level, VaultPortalExtent extent, int rgb, RandomSource rng) {
        double side = side(extent, rng);
        /* Only keep to the lower part if the portal has a lower edge. */
        double startUpShare = extent.hasLowerEdge() ? MOTE_START_HEIGHT_SHARE : 1;

        Vec3 origin = extent.worldPoint(
                rng.nextDouble() * extent.width(), rng.nextDouble() * extent.height() * startUpShare,
                side * (MOTE_OUT_OF_PLANE_MIN + rng.nextDouble() * MOTE_OUT_OF_PLANE_SPREAD));

        /* A little sway along the plane. */
        double fade = (rng.nextDouble() - 0.5) * MOTE_SWAY / TICKS_PER_SECOND;
        double life = MOTE_LIFE_TICKS * (0.7 + 0.6 * rng.nextDouble());

        Vec3 velocity = extent.alongVector(fade)
                .m_82549_(extent.outOfPlaneVector(side * 0.01))
                .m_82520_(0, MOTE_RISE_PER_SECOND / TICKS_PER_SECOND, 0);

        add(new DelayedPixelParticle(level, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1, 0,
                (int) Math.round(life), new int[]{rgb}, rng)
                .withPixels(MOTE_PIXELS)
                .withHold(MOTE_HOLD)
                .withFadeIn(MOTE_FADE_IN)
                /* Capped at MOTE_HIGHEST_RISE above its start. */
                .betweenHeights(Double.NEGATIVE_INFINITY, origin.f_82480_ + MOTE_HIGHEST_RISE));
    }

    /** A sprite particle drifting slowly up and out of the portal, away from its edges. */
    private static void spawnDriftingSprite(VaultPortalExtent extent, SimpleParticleType sprite, RandomSource rng) {
        double side = side(extent, rng);
        // With width and height at least 1, sprites start within 0.3..0.7 of a 1-block face.
        Vec3 origin = extent.worldPoint(
                SPRITE_EDGE_MARGIN + rng.nextDouble() * (extent.width() - 2 * SPRITE_EDGE_MARGIN),
                SPRITE_EDGE_MARGIN + rng.nextDouble() * (extent.height() - 2 * SPRITE_EDGE_MARGIN),
                side * BURST_OUT_OF_PLANE);

        double along = (rng.nextDouble() - 0.5) * SPRITE_DRIFT_ALONG;
        Vec3 velocity = extent.alongVector(along)
                .m_82549_(extent.outOfPlaneVector(side * SPRITE_OUTWARD))
                .m_82520_(0, SPRITE_RISE, 0);

        // Sprites go straight to the particle engine with the velocity as their parameters, not
        // through DelayedPixelParticle.
        Minecraft.m_91087_().f_91061_.m_107370_(sprite,
                origin.f_82479_, origin.f_82480_, origin.f_82481_,
                velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
    }

    /**
     * Flat portals always return +1, since only index 0 is picked.
     */
    private static double side(VaultPortalExtent extent, RandomSource rng) {
        return extent.emittingSide(rng.nextInt(extent.emittingSideCount()));
    }

    private static void add(DelayedPixelParticle particle) {
        Minecraft.m_91087_().f_91061_.m_107344_(particle);
    }
}
