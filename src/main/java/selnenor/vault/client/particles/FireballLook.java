/*
 * Spawns the fireball's client-side pixel effects through three entry points: spawnTrail on each
 * tick while the fireball flies, spawnBlast once where it lands, and spawnHitPop when it strikes a
 * target. Each call seeds its own RandomSource from the nano clock, builds DelayedPixelParticle
 * instances from the tuning constants below and hands them to NovaWaveParticles.add. The molten
 * flag only swaps the flame palette, and the light flag trims the blast. Trail amounts are
 * per-second rates multiplied by size, turned into a per-tick count by
 * GreedDripParticle.rollPixelsThisTick, while blast and pop counts go through
 * NovaWaveParticles.scaled.
 */
package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The fireball's look, built from pixel particles: a flame shell around the fireball, falling
 * embers and a little smoke left behind it while it flies, and a burst of fire on impact.
 */
@OnlyIn(Dist.CLIENT)
public final class FireballLook {

    private static final int[] FLAME_COLORS = {0xFFF3A1, 0xFFD23F, 0xFF8A1F};
    /**
     * Used in place of FLAME_COLORS wherever molten is true; embers, smoke and flash keep their
     * own palettes in both cases.
     */
    private static final int[] MOLTEN_FLAME_COLORS = {0xFFD27A, 0xFF6A2A, 0xD8341C};
    private static final int[] EMBER_COLORS = {0xFF8A1F, 0xE0461F, 0xFFD23F};
    private static final int[] SMOKE_COLORS = {0x5C5550, 0x77706A, 0x8A837C};
    private static final int[] FLASH_COLORS = {0xFFFFFF, 0xFFF3A1};

    /**
     * Rates per second at size 1; spawnTrail multiplies each by size, so a size 2 fireball asks
     * for 140 flames, 24 embers and 16 smoke pixels a second.
     */
    private static final float FLAMES_PER_SECOND = 70.0f;
    private static final float EMBERS_PER_SECOND = 12.0f;
    private static final float SMOKE_PER_SECOND = 8.0f;
    private static final double FLAME_SHELL_RADIUS = 0.22;
    /**
     * Share of the fireball's per-tick motion given to flame pixels as reverse velocity, so they
     * peel off behind it.
     */
    private static final double FLAME_PEEL_SHARE = 0.18;
    private static final double FLAME_JITTER = 0.025;
    private static final double FLAME_RISE = 0.012;
    private static final double FLAME_DRAG = 0.86;
    private static final int FLAME_LIFE_TICKS = 7;
    private static final double EMBER_JITTER = 0.04;
    private static final double EMBER_GRAVITY = 0.025;
    private static final double EMBER_DRAG = 0.94;
    private static final int EMBER_LIFE_TICKS = 16;
    /**
     * Smoke starts this share of one tick's motion behind the fireball.
     */
    private static final double SMOKE_BEHIND_SHARE = 0.6;
    private static final double SMOKE_RISE = 0.018;
    private static final double SMOKE_DRAG = 0.93;
    private static final int SMOKE_LIFE_TICKS = 18;
    private static final float SMOKE_PEAK_ALPHA = 0.30f;

    /**
     * Fixed counts before NovaWaveParticles.scaled; LIGHT_BURST_PIXELS replaces BURST_PIXELS when
     * a blast is light, while the flash count is the same for both.
     */
    private static final int BURST_PIXELS = 70;
    private static final int LIGHT_BURST_PIXELS = 30;
    private static final double BURST_MIN_SPEED = 0.18;
    private static final double BURST_MAX_SPEED = 0.42;
    private static final double BURST_DRAG = 0.85;
    private static final double BURST_GRAVITY = 0.012;
    private static final int BURST_LIFE_TICKS = 14;
    private static final int FLASH_PIXELS = 10;
    private static final double FLASH_SPREAD = 0.35;
    private static final int FLASH_LIFE_TICKS = 4;

    /** The explosion fills a sphere: pixels start on a small inner ball and travel outward at
     * a speed chosen so that, slowed by the drag, they cover about
     * {@link #SPHERE_TRAVEL_SHARE} of the blast radius. */
    private static final double SPHERE_START_SHARE = 0.15;
    /**
     * Because spawnFlameSphere derives its launch speed from this value, changing it alters both
     * launch speed and slowdown, while the computed travel stays radius * SPHERE_TRAVEL_SHARE.
     */
    private static final double SPHERE_DRAG = 0.7;
    private static final double SPHERE_TRAVEL_SHARE = 0.85;
    private static final int SPHERE_LIFE_TICKS = 9;
    /** Sphere pixel count grows with the squared blast radius, clamped between a minimum and
     * a maximum. */
    private static final double SPHERE_PIXELS_PER_SQUARE_BLOCK = 6.0;
    private static final int SPHERE_MIN_PIXELS = 60;
    private static final int SPHERE_MAX_PIXELS = 320;
    /** Light-impact explosions spawn a lighter ball but keep the full shape. */
    private static final double LIGHT_SPHERE_SHARE = 0.40;
    /**
     * Hit pops reuse BURST_DRAG but have their own count, speed and lifetime.
     */
    private static final int HIT_POP_PIXELS = 12;
    private static final double HIT_POP_SPEED = 0.14;
    private static final int HIT_POP_LIFE_TICKS = 8;

    private FireballLook() {}

    /** Per-tick trail at the live fireball position. Amounts scale with the fireball's size. */
    public static void spawnTrail(ClientLevel level, Vec3 position, Vec3 motion, float size, boolean molten) {
        // A fresh source is seeded on every call, so no random state carries over between trail
        // ticks.
        RandomSource random = JavaRandom.ofNanoTime();
        int[] flameColors = molten ? MOLTEN_FLAME_COLORS : FLAME_COLORS;
        // Flame shell: pixels on a small sphere around the fireball, drifting back against
        // the motion and rising slightly.
        int flames = GreedDripParticle.rollPixelsThisTick(random, FLAMES_PER_SECOND * size);
        for (int i = flames; i > 0; i--) {
            Vec3 direction = NovaWaveParticles.randomDirection(random);
            // The shell radius grows with size: 0.22 blocks at size 1, 0.44 at size 2.
            Vec3 shell = direction.m_82490_(FLAME_SHELL_RADIUS * size);
            // Velocity is the reverse of the fireball's motion times FLAME_PEEL_SHARE plus jitter,
            // with FLAME_RISE added upward; for motion (1, 0, 0) a flame leaves at about (-0.18,
            // 0.012, 0) before jitter.
            NovaWaveParticles.add(new DelayedPixelParticle(level,
                    position.f_82479_ + shell.f_82479_,
                    position.f_82480_ + shell.f_82480_,
                    position.f_82481_ + shell.f_82481_,
                    -motion.f_82479_ * FLAME_PEEL_SHARE + NovaWaveParticles.jitter(random, FLAME_JITTER),
                    -motion.f_82480_ * FLAME_PEEL_SHARE + FLAME_RISE + NovaWaveParticles.jitter(random, FLAME_JITTER),
                    -motion.f_82481_ * FLAME_PEEL_SHARE + NovaWaveParticles.jitter(random, FLAME_JITTER),
                    FLAME_DRAG, 0.0f, NovaWaveParticles.lifeAround(random, FLAME_LIFE_TICKS, 0.7, 1.3),
                    flameColors, random));
        }
        // Embers: small random drift, falling.
        int embers = GreedDripParticle.rollPixelsThisTick(random, EMBERS_PER_SECOND * size);
        for (int i = embers; i > 0; i--) {
            // Embers start at the exact centre rather than on the shell, and their starting
            // velocity is pure jitter, so the downward pull comes from withGravity.
            NovaWaveParticles.add(new DelayedPixelParticle(level,
                    position.f_82479_, position.f_82480_, position.f_82481_,
                    NovaWaveParticles.jitter(random, EMBER_JITTER),
                    NovaWaveParticles.jitter(random, EMBER_JITTER),
                    NovaWaveParticles.jitter(random, EMBER_JITTER),
                    EMBER_DRAG, 0.0f, NovaWaveParticles.lifeAround(random, EMBER_LIFE_TICKS, 0.7, 1.3),
                    EMBER_COLORS, random).withGravity(EMBER_GRAVITY));
        }
        // Smoke wake: a few pixels slightly behind the fireball, rising and fading.
        int smoke = GreedDripParticle.rollPixelsThisTick(random, SMOKE_PER_SECOND * size);
        for (int i = smoke; i > 0; i--) {
            // Smoke takes no velocity from the fireball and only rises; with motion of 1 block per
            // tick it starts 0.6 blocks back along the path.
            NovaWaveParticles.add(new DelayedPixelParticle(level,
                    position.f_82479_ - motion.f_82479_ * SMOKE_BEHIND_SHARE,
                    position.f_82480_ - motion.f_82480_ * SMOKE_BEHIND_SHARE,
                    position.f_82481_ - motion.f_82481_ * SMOKE_BEHIND_SHARE,
                    0.0, SMOKE_RISE, 0.0,
                    SMOKE_DRAG, 0.0f, NovaWaveParticles.lifeAround(random, SMOKE_LIFE_TICKS, 0.8, 1.2),
                    SMOKE_COLORS, random).withPeakAlpha(SMOKE_PEAK_ALPHA));
        }
    }

    /**
     * One terminal blast at the impact point: the flame-nova shockwave (skipped for light
     * blasts), a sphere of fire, a burst of pixels flying out in random directions, and a short
     * white flash.
     */
    public static void spawnBlast(ClientLevel level, Vec3 impact, float radius, boolean molten, boolean light) {
        RandomSource random = JavaRandom.ofNanoTime();
        // Light blasts carry no wave: only the fire ball and burst.
        if (!light) {
            // The nova comes first and uses the full radius; light blasts go straight to the fire
            // sphere.
            NovaWaveParticles.spawnFireNova(level, impact, radius);
        }
        int[] flameColors = molten ? MOLTEN_FLAME_COLORS : FLAME_COLORS;

        // The sphere gets the same light flag, which cuts its pixel count to LIGHT_SPHERE_SHARE of
        // the full amount.
        spawnFlameSphere(level, impact, radius, flameColors, light, random);

        // Burst: pixels from the impact point in random directions at random speeds, half in
        // flame colours and half in ember colours.
        int burst = NovaWaveParticles.scaled(light ? LIGHT_BURST_PIXELS : BURST_PIXELS);
        for (int i = burst; i > 0; i--) {
            // Every burst pixel starts at the impact point and differs only in direction, in a
            // speed drawn between BURST_MIN_SPEED and BURST_MAX_SPEED, in lifetime and in palette.
            Vec3 velocity = NovaWaveParticles.randomDirection(random)
                    .m_82490_(NovaWaveParticles.between(random, BURST_MIN_SPEED, BURST_MAX_SPEED));
            NovaWaveParticles.add(new DelayedPixelParticle(level,
                    impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                    BURST_DRAG, 0.0f,
                    NovaWaveParticles.lifeAround(random, BURST_LIFE_TICKS, 0.7, 1.3),
                    random.nextFloat() < 0.5f ? flameColors : EMBER_COLORS, random)
                    .withGravity(BURST_GRAVITY));
        }
        // Flash: motionless white pixels scattered near the impact for a few ticks.
        int flash = NovaWaveParticles.scaled(FLASH_PIXELS);
        for (int i = flash; i > 0; i--) {
            // The offset length is nextDouble times FLASH_SPREAD, so flash pixels lie within 0.35
            // blocks of the impact.
            Vec3 offset = NovaWaveParticles.randomDirection(random)
                    .m_82490_(random.nextDouble() * FLASH_SPREAD);
            // Zero velocity, no gravity and a drag of 1.0 leave these pixels in place, and their
            // lifetime is exactly FLASH_LIFE_TICKS rather than a lifeAround spread.
            NovaWaveParticles.add(new DelayedPixelParticle(level,
                    impact.f_82479_ + offset.f_82479_,
                    impact.f_82480_ + offset.f_82480_,
                    impact.f_82481_ + offset.f_82481_,
                    0.0, 0.0, 0.0,
                    1.0, 0.0f, FLASH_LIFE_TICKS, FLASH_COLORS, random).withPixels(2));
        }
    }

    /** The fire ball itself: pixels starting at {@link #SPHERE_START_SHARE} * radius from the
     * impact and moving outward. */
    private static void spawnFlameSphere(ClientLevel level, Vec3 impact, float radius,
                                         int[] flameColors, boolean light, RandomSource random) {
        // The count grows with radius squared and is clamped: radius 2 gives 24, raised to 60;
        // radius 4 gives 96; radius 10 gives 600, capped at 320.
        double density = Math.min(SPHERE_MAX_PIXELS, Math.max(SPHERE_MIN_PIXELS,
                radius * radius * SPHERE_PIXELS_PER_SQUARE_BLOCK));
        // Light blasts take 40% of the clamped count, so a light sphere can fall below
        // SPHERE_MIN_PIXELS, for example 60 becomes 24.
        double pixels = light ? density * LIGHT_SPHERE_SHARE : density;
        double travel = radius * SPHERE_TRAVEL_SHARE;
        // If each tick keeps SPHERE_DRAG of the speed, the distance covered sums to speed / (1 -
        // SPHERE_DRAG), so this speed gives a total of travel blocks; radius 4 gives travel 3.4
        // and baseSpeed 1.02.
        double baseSpeed = travel * (1.0 - SPHERE_DRAG);
        // The cast truncates before scaling, so 38.4 becomes 38.
        int budget = NovaWaveParticles.scaled((int) pixels);
        for (int i = budget; i > 0; i--) {
            Vec3 direction = NovaWaveParticles.randomDirection(random);
            Vec3 start = impact.m_82549_(direction.m_82490_(radius * SPHERE_START_SHARE));
            // The 0.9 to 1.05 factor makes each pixel end between 90% and 105% of travel.
            Vec3 velocity = direction.m_82490_(baseSpeed * NovaWaveParticles.between(random, 0.9, 1.05));
            // Roughly a quarter of sphere pixels (nextFloat below 0.25) take FLASH_COLORS instead
            // of the flame palette.
            NovaWaveParticles.add(new DelayedPixelParticle(level,
                    start.f_82479_, start.f_82480_, start.f_82481_,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                    SPHERE_DRAG, 0.0f,
                    NovaWaveParticles.lifeAround(random, SPHERE_LIFE_TICKS, 0.8, 1.2),
                    random.nextFloat() < 0.25f ? FLASH_COLORS : flameColors, random));
        }
    }

    /** Small burst of flame pixels when the projectile hits a target. */
    public static void spawnHitPop(ClientLevel level, Vec3 impact) {
        RandomSource random = JavaRandom.ofNanoTime();
        // Hit pops ignore molten and always use FLAME_COLORS, and nothing about the target changes
        // the count.
        int count = NovaWaveParticles.scaled(HIT_POP_PIXELS);
        for (int i = count; i > 0; i--) {
            // Speed is HIT_POP_SPEED times a factor from 0.5 up to 1.0, so between 0.07 and 0.14.
            Vec3 velocity = NovaWaveParticles.randomDirection(random)
                    .m_82490_(HIT_POP_SPEED * (0.5 + random.nextDouble() * 0.5));
            NovaWaveParticles.add(new DelayedPixelParticle(level,
                    impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                    BURST_DRAG, 0.0f,
                    NovaWaveParticles.lifeAround(random, HIT_POP_LIFE_TICKS, 0.7, 1.3),
                    FLAME_COLORS, random));
        }
    }
}
