/*
 * Client-only ice bolt particles, all built from DelayedPixelParticle pixels. spawnTrail runs once
 * per trail step with the bolt's position, motion and size: it spawns a frost shell peeling
 * backwards, mist behind the bolt, and falling drips. spawnImpact runs once at the hit point for a
 * shatter burst and floor splats. Drips measure the floor below them, so each drip's life ends as
 * it lands, and a rime splat is queued with a delay of that same fall time. Each public call makes
 * its own nanoTime-seeded RandomSource and passes it to every helper.
 */
package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class IceBoltLook {
    private static final int[] MIST_COLORS = new int[]{0xE3F7FF, 0xC9EEFF, 0xA9E6FF};
    private static final int[] DRIP_COLORS = new int[]{0xD4F2FF, 0x9ADCF5, 0x62CBF2};

    private static final float FROST_PIXELS_PER_SECOND = 45.0F;
    private static final double FROST_SHELL_RADIUS = 0.14;
    private static final double FROST_PEEL_SHARE = 0.12;
    private static final double FROST_JITTER = 0.015;
    private static final double FROST_SINK = 0.006;
    private static final double FROST_DRAG = 0.85;
    private static final int FROST_LIFE_TICKS = 8;

    private static final float MIST_PIXELS_PER_SECOND = 10.0F;
    private static final double MIST_BEHIND_SHARE = 0.5;
    private static final double MIST_SINK = 0.008;
    private static final double MIST_DRAG = 0.92;
    private static final int MIST_LIFE_TICKS = 16;
    private static final float MIST_PEAK_ALPHA = 0.35F;

    private static final float DRIPS_PER_SECOND = 7.0F;
    private static final double DRIP_SPREAD = 0.08;
    private static final double DRIP_FORWARD_SHARE = 0.08;
    private static final double DRIP_GRAVITY = 0.03;
    private static final int DRIP_MAX_FALL_TICKS = 30;

    private static final int SPLAT_LIFE_TICKS = 26;
    private static final float SPLAT_HOLD = 0.55F;

    private static final int SHATTER_PIXELS = 22;
    private static final double SHATTER_MIN_SPEED = 0.08;
    private static final double SHATTER_MAX_SPEED = 0.24;
    private static final double SHATTER_GRAVITY = 0.03;
    private static final double SHATTER_DRAG = 0.9;
    private static final int SHATTER_LIFE_TICKS = 14;

    private static final int RIME_SPLASH_PIXELS = 8;
    private static final double RIME_SPLASH_RADIUS = 0.5;

    private IceBoltLook() {}

    // One trail step: frost peels off the shell backwards, mist hangs behind, and drips
    // start their fall toward the ground below the bolt.
    public static void spawnTrail(ClientLevel level, Vec3 position, Vec3 motion, float size) {
        RandomSource random = JavaRandom.ofNanoTime();
        spawnFrostShell(level, position, motion, size, random);
        spawnMist(level, position, motion, size, random);

        // The drip rate scales with size: size 1 asks for 7 per second and size 2 for 14. The
        // count rolled for this tick is spawned one drip at a time.
        for (int attempt = GreedDripParticle.rollPixelsThisTick(random, DRIPS_PER_SECOND * size); attempt > 0; attempt--) {
            spawnDrip(level, position, motion, random);
        }
    }

    // One impact: shatter pixels fly out in all directions; rime splats only settle where
    // a floor is found near the impact.
    public static void spawnImpact(ClientLevel level, Vec3 pos, float size) {
        RandomSource random = JavaRandom.ofNanoTime();

        // The count is rounded before the particle-setting scaling: size 1.5 gives round(33.0) =
        // 33 shatter pixels before scaling. Speed is drawn between 0.08 and 0.24 and then also
        // multiplied by size.
        for (int i = GreedDripParticle.scaleForParticleSetting(Math.round(SHATTER_PIXELS * size)); i > 0; i--) {
            Vec3 velocity = NovaWaveParticles.randomDirection(random)
                    .m_82490_(NovaWaveParticles.between(random, SHATTER_MIN_SPEED, SHATTER_MAX_SPEED) * size);
            NovaWaveParticles.add(new DelayedPixelParticle(level, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, SHATTER_DRAG, 0.0F,
                    NovaWaveParticles.lifeAround(random, SHATTER_LIFE_TICKS, 0.7, 1.3),
                    NovaWaveParticles.ICE_COLORS, random).withGravity(SHATTER_GRAVITY));
        }

        // Each splat spot is jittered around the impact with scale RIME_SPLASH_RADIUS × size (0.5
        // at size 1) before a floor is searched for it.
        for (int i = GreedDripParticle.scaleForParticleSetting(Math.round(RIME_SPLASH_PIXELS * size)); i > 0; i--) {
            double x = pos.f_82479_ + NovaWaveParticles.jitter(random, RIME_SPLASH_RADIUS * size);
            double z = pos.f_82481_ + NovaWaveParticles.jitter(random, RIME_SPLASH_RADIUS * size);
            double floorY = FloorPlacement.floorNear(level, x, pos.f_82480_, z);

            // A NaN floor drops only this splat, and the other spots are still tried. Splats made
            // here have delay 0, so they appear at once.
            if (!Double.isNaN(floorY)) {
                NovaWaveParticles.addOnFloor(rimeSplat(level, x, floorY, z, 0.0F, random), x, floorY, z, random);
            }
        }
    }

    private static void spawnFrostShell(ClientLevel level, Vec3 position, Vec3 motion, float size, RandomSource random) {
        // Frost velocity is the bolt motion reversed at 12 percent plus a small downward sink.
        // Motion (1, 0, 0) gives a base velocity of (-0.12, -0.006, 0) before jitter of scale
        // 0.015 on each axis.
        for (int i = GreedDripParticle.rollPixelsThisTick(random, FROST_PIXELS_PER_SECOND * size); i > 0; i--) {
            Vec3 shell = NovaWaveParticles.randomDirection(random).m_82490_(FROST_SHELL_RADIUS * size);
            NovaWaveParticles.add(new DelayedPixelParticle(level, position.f_82479_ + shell.f_82479_,
                    position.f_82480_ + shell.f_82480_, position.f_82481_ + shell.f_82481_,
                    -motion.f_82479_ * FROST_PEEL_SHARE + NovaWaveParticles.jitter(random, FROST_JITTER),
                    -FROST_SINK - motion.f_82480_ * FROST_PEEL_SHARE + NovaWaveParticles.jitter(random, FROST_JITTER),
                    -motion.f_82481_ * FROST_PEEL_SHARE + NovaWaveParticles.jitter(random, FROST_JITTER),
                    FROST_DRAG, 0.0F, NovaWaveParticles.lifeAround(random, FROST_LIFE_TICKS, 0.7, 1.3),
                    NovaWaveParticles.ICE_COLORS, random));
        }
    }

    private static void spawnMist(ClientLevel level, Vec3 position, Vec3 motion, float size, RandomSource random) {
        for (int i = GreedDripParticle.rollPixelsThisTick(random, MIST_PIXELS_PER_SECOND * size); i > 0; i--) {
            // Mist starts half a motion step behind the bolt: with motion (0.8, 0, 0) it spawns
            // 0.4 back along x. Its only starting velocity is the 0.008 sink, under drag 0.92.
            NovaWaveParticles.add(new DelayedPixelParticle(level,
                    position.f_82479_ - motion.f_82479_ * MIST_BEHIND_SHARE,
                    position.f_82480_ - motion.f_82480_ * MIST_BEHIND_SHARE,
                    position.f_82481_ - motion.f_82481_ * MIST_BEHIND_SHARE,
                    0.0, -MIST_SINK, 0.0, MIST_DRAG, 0.0F,
                    NovaWaveParticles.lifeAround(random, MIST_LIFE_TICKS, 0.8, 1.2),
                    MIST_COLORS, random).withPeakAlpha(MIST_PEAK_ALPHA));
        }
    }

    private static void spawnDrip(ClientLevel level, Vec3 position, Vec3 motion, RandomSource random) {
        double x = position.f_82479_ + NovaWaveParticles.jitter(random, DRIP_SPREAD);
        double y = position.f_82480_ + NovaWaveParticles.jitter(random, DRIP_SPREAD);
        double z = position.f_82481_ + NovaWaveParticles.jitter(random, DRIP_SPREAD);
        // Only the horizontal motion is carried, at 8 percent. Vertical speed starts at 0, so the
        // drip falls from rest, which ticksToFall relies on.
        double xd = motion.f_82479_ * DRIP_FORWARD_SHARE;
        double zd = motion.f_82481_ * DRIP_FORWARD_SHARE;

        // Fall time to the floor below; drips with no floor beneath count as not landing in time.
        double floorY = FloorPlacement.floorBelow(level, new Vec3(x, y, z));
        // Any floorY that is not below y takes DRIP_MAX_FALL_TICKS + 1 = 31 and counts as not
        // landing in time. This includes NaN, because every comparison with NaN is false.
        int fallTicks = floorY < y ? ticksToFall(y - floorY) : DRIP_MAX_FALL_TICKS + 1;
        // At gravity 0.03, the 30-tick limit covers falls of up to 0.03 × 30 × 31 / 2 = 13.95
        // blocks.
        boolean landsInTime = fallTicks <= DRIP_MAX_FALL_TICKS;

        // Airborne time is the drip's lifetime.
        NovaWaveParticles.add(new DelayedPixelParticle(level, x, y, z, xd, 0.0, zd, 1.0, 0.0F,
                landsInTime ? fallTicks : DRIP_MAX_FALL_TICKS, DRIP_COLORS, random).withGravity(DRIP_GRAVITY));

        // Drips that land in time leave a rime splat, delayed until they touch down.
        if (landsInTime) {
            // The landing point assumes the horizontal speed stays at xd, zd for all fallTicks
            // ticks, as the drip was created with drag 1.0.
            double landingX = x + xd * fallTicks;
            double landingZ = z + zd * fallTicks;
            // The splat's delay is fallTicks, the same value used as the drip's lifetime, so the
            // splat shows up as the drip ends.
            NovaWaveParticles.addOnFloor(rimeSplat(level, landingX, floorY, landingZ, fallTicks, random),
                    landingX, floorY, landingZ, random);
        }
    }

    private static DelayedPixelParticle rimeSplat(ClientLevel level, double x, double floorY, double z, float delay, RandomSource random) {
        // The splat has zero velocity and drag 1.0. Its life is drawn by lifeAround from
        // SPLAT_LIFE_TICKS with factors 0.8 and 1.2, and the delay is handed through unchanged.
        return new DelayedPixelParticle(level, x, floorY, z, 0.0, 0.0, 0.0, 1.0, delay,
                        NovaWaveParticles.lifeAround(random, SPLAT_LIFE_TICKS, 0.8, 1.2),
                        NovaWaveParticles.RIME_COLORS, random)
                .lyingFlat(0.025F).withHold(SPLAT_HOLD).withPixels(1);
    }

    // Ticks for a pixel to fall a measured height from rest, under this bolt's own
    // gravity 0.03: height = g * t * (t + 1) / 2.
    private static int ticksToFall(double height) {
        // Solves the quadratic for t and rounds up. Height 0.9 gives 1 + 8 × 0.9 / 0.03 = 241,
        // whose root is about 15.52, and (15.52 - 1) / 2 is about 7.26, so the result is 8 ticks;
        // 7 ticks would fall only 0.84.
        return (int) Math.ceil((Math.sqrt(1.0 + 8.0 * height / DRIP_GRAVITY) - 1.0) / 2.0);
    }
}
