/*
 * Spawns an orb's client-side lightning visuals on each tick call: three nested glow balls sized
 * as shares of the orb radius, a crackle spike on about 65% of calls, and a short trail opposite
 * the travel direction. While the orb reports isReturning, the palettes switch to the warm
 * RETURN_* sets; otherwise NovaWaveParticles' lightning sets are used. All randomness comes from
 * one shared, nanoTime-seeded RANDOM, and every particle is handed to NovaWaveParticles.add.
 */
package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.entity.LightningOrbEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LightningOrbLook {

    /**
     * Shared by all orbs and all calls, because the class only exposes static methods and its
     * private constructor blocks instances.
     */
    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    private static final int[] RETURN_CORE_COLORS = {0xFFFFFF, 0xFFF7ED, 0xFFEDD5};
    private static final int[] RETURN_COLORS = {0xFDBA74, 0xFB923C, 0xFCD34D, 0xFED7AA};
    private static final int[] RETURN_DEEP_COLORS = {0xEA580C, 0xF97316, 0xD97706};

    // The orb core.
    private static final int CORE_PIXELS = 5;
    /**
     * Ball radii grow outward; for example, radius 2 gives 0.24 for the core, 0.52 for the glow
     * and 0.84 for the halo.
     */
    private static final double CORE_RADIUS_SHARE = .12;
    private static final int CORE_LIFE_TICKS = 2;

    private static final int GLOW_PIXELS = 6;
    private static final double GLOW_RADIUS_SHARE = .26;
    private static final int GLOW_LIFE_TICKS = 3;
    private static final float GLOW_ALPHA = .85F;

    // Faint outer halo in the deep colours.
    private static final int HALO_PIXELS = 3;
    private static final double HALO_RADIUS_SHARE = .42;
    private static final int HALO_LIFE_TICKS = 4;
    private static final float HALO_ALPHA = .35F;

    // Crackle: a short spike in a random direction from the center.
    private static final float ARC_CHANCE = .65F;
    /**
     * A spike has 4 to 7 pixels, since nextInt(4) adds 0 to 3.
     */
    private static final int ARC_MIN_PIXELS = 4;
    private static final int ARC_EXTRA_PIXELS = 3;
    private static final double ARC_REACH_SHARE = .6;
    private static final double ARC_JITTER_SHARE = .07;
    private static final int ARC_LIFE_TICKS = 2;

    // Trail: slowly drifting pixels left behind the orb.
    private static final int TRAIL_PIXELS = 2;
    /**
     * Trail pixels start 0.15 to 0.6 radii behind the center, for example 0.3 to 1.2 for radius 2.
     */
    private static final double TRAIL_MIN_BEHIND_SHARE = .15;
    private static final double TRAIL_MAX_BEHIND_SHARE = .6;
    private static final double TRAIL_DRIFT_SPEED = .015;
    private static final double TRAIL_DRAG = .9;
    private static final int TRAIL_LIFE_TICKS = 8;
    private static final float TRAIL_HOLD = .3F;

    private LightningOrbLook() {
    }

    public static void tick(LightningOrbEntity orb) {
        // Only a ClientLevel can take these particles, so any other level makes the call do
        // nothing.
        if (!(orb.f_19853_ instanceof ClientLevel level)) return;

        boolean returning = orb.isReturning();
        int[] coreColors = returning ? RETURN_CORE_COLORS : NovaWaveParticles.LIGHTNING_CORE_COLORS;
        int[] colors = returning ? RETURN_COLORS : NovaWaveParticles.LIGHTNING_COLORS;
        int[] deepColors = returning ? RETURN_DEEP_COLORS : NovaWaveParticles.LIGHTNING_DEEP_COLORS;
        double radius = orb.getRadius();
        Vec3 center = orb.m_142469_().m_82399_();

        NovaWaveParticles.spawnGlowBall(level, center, CORE_PIXELS, radius * CORE_RADIUS_SHARE, CORE_LIFE_TICKS,
                1F, 2, coreColors, RANDOM);
        NovaWaveParticles.spawnGlowBall(level, center, GLOW_PIXELS, radius * GLOW_RADIUS_SHARE, GLOW_LIFE_TICKS,
                GLOW_ALPHA, 2, colors, RANDOM);
        NovaWaveParticles.spawnGlowBall(level, center, HALO_PIXELS, radius * HALO_RADIUS_SHARE, HALO_LIFE_TICKS,
                HALO_ALPHA, 3, deepColors, RANDOM);

        // nextFloat lies in [0, 1), so a spike is drawn on about 65 of every 100 calls.
        if (RANDOM.nextFloat() < ARC_CHANCE) {
            spawnCrackleArc(level, center, radius, coreColors, colors);
        }
        // The trail is spawned on every call, after the balls and any spike.
        spawnTrail(level, center, radius, orb.getTravelDirection(), colors, deepColors);
    }

    private static void spawnCrackleArc(ClientLevel level, Vec3 center, double radius, int[] coreColors, int[] colors) {
        Vec3 direction = NovaWaveParticles.randomBurstDirection(RANDOM);
        int pixels = ARC_MIN_PIXELS + RANDOM.nextInt(ARC_EXTRA_PIXELS + 1);
        double reach = radius * ARC_REACH_SHARE;
        // The index runs from 1 to pixels, so the last pixel lands at full reach. For example,
        // radius 2 and 5 pixels put them 0.24, 0.48, 0.72, 0.96 and 1.2 out along the direction,
        // each nudged by a jitter scaled to radius * 0.07. With integer division 5/2 = 2, indices
        // 1 and 2 use coreColors and 3 to 5 use colors.
        for (int index = 1; index <= pixels; index++) {
            Vec3 jitter = NovaWaveParticles.randomBurstDirection(RANDOM).m_82490_(radius * ARC_JITTER_SHARE);
            Vec3 point = center.m_82549_(direction.m_82490_(reach * index / pixels)).m_82549_(jitter);
            // Core white at the root of the spike, the tinted band further out.
            int[] band = index <= pixels / 2 ? coreColors : colors;
            // Spike pixels start with zero speed and last ARC_LIFE_TICKS; they pass 1D in the slot
            // where spawnTrail passes TRAIL_DRAG.
            NovaWaveParticles.add(new DelayedPixelParticle(
                    level, point.f_82479_, point.f_82480_, point.f_82481_,
                    0D, 0D, 0D,
                    1D, 0F, ARC_LIFE_TICKS, band, RANDOM
            ).withPixels(1));
        }
    }

    private static void spawnTrail(ClientLevel level, Vec3 center, double radius, Vec3 travelDirection,
                                   int[] colors, int[] deepColors) {
        // Place the trail opposite the travel direction; without one it stays at the center.
        Vec3 backwards = travelDirection.m_82556_() > 1.0E-6
                ? travelDirection.m_82541_().m_82490_(-1D)
                : Vec3.f_82478_;
        // Runs NovaWaveParticles.scaled(TRAIL_PIXELS) times, counting down, so a result of zero or
        // less spawns nothing.
        for (int i = NovaWaveParticles.scaled(TRAIL_PIXELS); i > 0; i--) {
            double behind = radius * NovaWaveParticles.between(RANDOM, TRAIL_MIN_BEHIND_SHARE, TRAIL_MAX_BEHIND_SHARE);
            // Each pixel gets its own random drift scaled by TRAIL_DRIFT_SPEED, so pixels spread
            // apart after spawning.
            Vec3 drift = NovaWaveParticles.randomBurstDirection(RANDOM).m_82490_(TRAIL_DRIFT_SPEED);
            Vec3 start = center.m_82549_(backwards.m_82490_(behind));
            // The lifetime comes from lifeAround with TRAIL_LIFE_TICKS and factors 0.8 and 1.2.
            // The palette and a pixel size of 1 or 2 are each picked by a separate coin flip per
            // pixel.
            NovaWaveParticles.add(new DelayedPixelParticle(
                    level, start.f_82479_, start.f_82480_, start.f_82481_,
                    drift.f_82479_, drift.f_82480_, drift.f_82481_,
                    TRAIL_DRAG, 0F, NovaWaveParticles.lifeAround(RANDOM, TRAIL_LIFE_TICKS, .8, 1.2),
                    RANDOM.nextBoolean() ? colors : deepColors, RANDOM
            ).withHold(TRAIL_HOLD).withPixels(RANDOM.nextBoolean() ? 1 : 2));
        }
    }
}
