/*
 * Draws a meteor strike on the client, driven only by the strike entity's tick counter. During the
 * fuse, tick lays a ground mark of ring, fill and centre pulse, and it draws a cage wall until the
 * entity's cage tick. The meteor falls in the last 16 fuse ticks, and scorch and embers spread for
 * 80 ticks after the fuse ends. Each floor pixel is dropped onto a floor looked up near its own x
 * and z, and skipped where none is found, so marks follow uneven ground and break over gaps. One
 * random, seeded once, drives all the jitter, and the skyfall, shower and impact entry points hand
 * their blasts to FireballLook.
 */
package selnenor.vault.client.particles;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.render.vessel.VesselFightEffects;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.entity.MeteorStrikeEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The client side of a meteor strike: the mark on the ground during the fuse, the glowing core on
 * it, the cage walls, the meteor falling out of the sky, and the scorch and embers after landing.
 * Pixels are placed on the floor wherever one can be found.
 */
@OnlyIn(Dist.CLIENT)
public final class MeteorLook {

    /**
     * Shared by every method here and seeded once when the class loads.
     */
    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    private static final int[] MARK_COLORS = new int[]{ 0xFFB347, 0xFF8C1A, 0xFFD27A };
    private static final int[] MARK_FILL_COLORS = new int[]{ 0xFF8C1A, 0xE2541B };
    private static final int[] CORE_COLORS = new int[]{ 0xFFFFFF, 0xFFF3C4, 0xFFE08A };
    private static final int[] CAGE_COLORS = new int[]{ 0xFF6A3D, 0xFF8C1A, 0xFFB347 };
    private static final int[] SCORCH_COLORS = new int[]{ 0xB8380F, 0x8A2A0C, 0xE2541B };
    private static final int[] EMBER_COLORS = new int[]{ 0xFFB347, 0xFF8C1A, 0xFFD27A, 0xFFF3C4 };

    /** Colours of the burst laid on a floor shape when a skyfall meteor lands. */
    private static final int[] SKYFALL_IMPACT_COLORS = new int[]{ 0xFFB46A, 0xFF3A1E, 0xFFFFFF };
    private static final float SKYFALL_BLAST_RADIUS = 2.5F;
    /**
     * The skyfall burst strength is raised to at least this value before it reaches
     * VesselFightEffects.
     */
    private static final float SKYFALL_MIN_STRENGTH = 0.5F;

    /** How far above the strike's centre the search for the floor starts. */
    private static final double FLOOR_SEARCH_LIFT = 0.5;

    // ---- The mark on the floor. ----
    private static final int RING_INTERVAL_TICKS = 3;
    /** Pixels a block of radius buys the ring. */
    private static final double RING_PIXELS_PER_BLOCK_OF_RADIUS = 14.0;
    /**
     * With 14 pixels per block, radius 1 gives 14 and is clamped up to 28, radius 3 gives 42, and
     * radius 8 gives 112 and is clamped down to 90.
     */
    private static final int RING_MIN_PIXELS = 28;
    private static final int RING_MAX_PIXELS = 90;
    private static final int RING_LIFE_TICKS = 4;
    private static final float RING_ALPHA = 0.85F;
    /**
     * Radians added per tick, so the ring's starting angle turns slowly and the pixels don't
     * flicker at the same spots.
     */
    private static final double RING_SPIN_PER_TICK = 0.02;

    private static final int FILL_INTERVAL_TICKS = 2;
    private static final double FILL_PIXELS_PER_BLOCK_OF_RADIUS = 8.0;
    private static final int FILL_LIFE_TICKS = 3;
    private static final float FILL_ALPHA = 0.55F;

    private static final int CENTRE_PULSE_INTERVAL_TICKS = 4;
    private static final int CENTRE_PULSE_PIXELS = 4;
    private static final double CENTRE_PULSE_RADIUS = 0.25;
    private static final double CENTRE_PULSE_LIFT = 0.15;

    // ---- The cage. ----
    private static final int CAGE_INTERVAL_TICKS = 2;

    // ---- The meteor falling. ----
    private static final double FALL_SIDEWAYS = 7.0;
    private static final double FALL_HEIGHT = 26.0;
    private static final float FALL_TRAIL_SIZE = 3.0F;

    // ---- The scorched floor and its embers. ----
    private static final double SCORCH_PIXELS_PER_SQUARE_BLOCK = 0.12;
    private static final int SCORCH_LIFE_TICKS = 24;
    private static final float SCORCH_ALPHA = 0.7F;
    private static final double EMBERS_PER_SQUARE_BLOCK = 0.03;
    private static final int EMBER_LIFE_TICKS = 22;
    private static final double EMBER_GRAVITY = -0.004;

    private MeteorLook() {
    }

    /**
     * The floor under the mark, or the strike's own height when no floor is found.
     */
    public static double landingFloorY(ClientLevel world, Vec3 impact) {
        // The search starts half a block above the strike, so a floor at the strike's own height
        // is still found; a NaN result means no floor was found.
        double floor = FloorPlacement.floorBelow(world, impact.m_82520_(0.0, FLOOR_SEARCH_LIFT, 0.0));
        return Double.isNaN(floor) ? impact.f_82480_ : floor;
    }

    /**
     * Progress of the meteor's fall over the last sixteen ticks of the fuse: 0 when it starts
     * falling, 1 when it lands.
     */
    public static float fallProgress(MeteorStrikeEntity strike, float partialTicks) {
        // With a fuse of 60, the fall starts at tick 44, so tick 52 with partial 0 gives (52 - 44)
        // / 16 = 0.5. The value is below 0 before the fall and reaches 1 at the fuse.
        int startTick = strike.getFuseTicks() - 16;
        return (strike.f_19797_ + partialTicks - startTick) / 16.0F;
    }

    /** True while the meteor is out of the sky and not yet landed. */
    public static boolean isFalling(MeteorStrikeEntity strike, float partialTicks) {
        float progress = fallProgress(strike, partialTicks);
        // The window is half-open: the frame where progress reaches exactly 1 counts as landed,
        // not falling.
        return progress >= 0.0F && progress < 1.0F;
    }

    // Falls from above and to the side of the landing point, accelerating quadratically.
    public static Vec3 fallingPosition(Vec3 impact, float progress) {
        Vec3 top = impact.m_82520_(FALL_SIDEWAYS, FALL_HEIGHT, FALL_SIDEWAYS / 2.0);
        // Progress is squared, so the fall accelerates. At progress 0.5 the point sits at impact
        // plus (7, 26, 3.5) × 0.75, which is (5.25, 19.5, 2.625) away from the impact.
        return top.m_82549_(impact.m_82546_(top).m_82490_(progress * progress));
    }

    public static void tick(MeteorStrikeEntity strike) {
        if (!(strike.f_19853_ instanceof ClientLevel world)) {
            return;
        }
        Vec3 position = strike.m_20182_();
        // The floor is looked up once per tick and reused by the mark, the cage, the fall and the
        // scorch.
        double floorY = landingFloorY(world, position);
        double radius = strike.getRadius();
        int fuse = strike.getFuseTicks();
        int tick = strike.f_19797_;

        if (tick < fuse) {
            // The tick has no partial ticks, so fuse progress is taken at 0.
            spawnMark(world, position, floorY, radius, tick, strike.fuseProgress(0.0F));
        }

        if (tick < strike.getCageUntilTick() && tick % CAGE_INTERVAL_TICKS == 0) {
            // The cage runs on its own deadline from the entity, every second tick, whether or not
            // the fuse has ended.
            NovaWaveParticles.spawnPixelWall(world, position, floorY, radius, CAGE_COLORS);
        }

        // The fall takes the last sixteen ticks of the fuse.
        int fallStart = fuse - 16;
        // Inside tick, progress runs from 0 up to 15/16 and never reaches 1, so the meteor is not
        // drawn at the landing point itself.
        if (tick >= fallStart && tick < fuse) {
            spawnFallingMeteor(world, position, floorY, (tick - fallStart) / 16.0F);
        }

        // Scorched earth for eighty ticks after landing.
        if (strike.isScorched() && tick > fuse && tick <= fuse + 80 && !ClassicAbilityParticles.isClassic()) {
            // The tick > fuse check skips the landing tick itself, so scorch covers ticks fuse+1
            // through fuse+80. It is also skipped when the classic particle style is on.
            spawnScorchedEarth(world, position, floorY, radius);
        }
    }

    private static void spawnMark(ClientLevel world, Vec3 centre, double floorY, double radius, int tick, float fuseProgress) {
        if (tick % RING_INTERVAL_TICKS == 0) {
            int ringPixels = Mth.m_14045_((int) (radius * RING_PIXELS_PER_BLOCK_OF_RADIUS), RING_MIN_PIXELS, RING_MAX_PIXELS);
            spawnFloorRing(world, centre, floorY, radius, NovaWaveParticles.scaled(ringPixels), tick * RING_SPIN_PER_TICK, RING_LIFE_TICKS, RING_ALPHA, MARK_COLORS);
        }

        if (tick % FILL_INTERVAL_TICKS == 0) {
            // The filled disc grows from nothing at the start of the fuse toward the full radius,
            // eased so it grows fastest early.
            double filledRadius = radius * Easing.EASE_OUT_QUAD.getFunction().apply(fuseProgress);
            // The floor of 6 pixels keeps a visible cluster even when the filled radius is near 0.
            int fillPixels = Math.max(6, (int) (filledRadius * FILL_PIXELS_PER_BLOCK_OF_RADIUS));
            // The fill gets a random start angle each time, unlike the ring's steady spin.
            spawnFloorRing(world, centre, floorY, filledRadius, NovaWaveParticles.scaled(fillPixels), RANDOM.nextDouble(), FILL_LIFE_TICKS, FILL_ALPHA, MARK_FILL_COLORS);
        }

        if (tick % CENTRE_PULSE_INTERVAL_TICKS == 0) {
            // Every fourth tick, a small glow of 4 pixels sits 0.15 above the floor at the
            // strike's centre.
            NovaWaveParticles.spawnGlowBall(
                    world, new Vec3(centre.f_82479_, floorY + CENTRE_PULSE_LIFT, centre.f_82481_),
                    CENTRE_PULSE_PIXELS, CENTRE_PULSE_RADIUS, 4, 0.8F, 2, CORE_COLORS, RANDOM
            );
        }
    }

    private static void spawnFloorRing(ClientLevel world, Vec3 centre, double floorY, double radius, int pixels, double spin, int lifeTicks, float alpha, int[] palette) {
        for (int i = 0; i < pixels; i++) {
            // Pixels are spaced evenly at 2π / pixels radians from the spin offset; 42 pixels are
            // about 0.15 radians apart.
            double angle = spin + i * Math.PI * 2.0 / pixels;
            double x = centre.f_82479_ + Math.cos(angle) * radius;
            double z = centre.f_82481_ + Math.sin(angle) * radius;
            // The floor is looked up near the ring's floor height at each pixel's own x and z;
            // pixels with none are dropped, not moved.
            double pixelFloorY = FloorPlacement.floorNear(world, x, floorY, z);
            if (Double.isNaN(pixelFloorY)) {
                continue;
            }
            NovaWaveParticles.addOnFloor(
                    new DelayedPixelParticle(world, x, pixelFloorY, z, 0.0, 0.0, 0.0, 1.0, 0.0F, lifeTicks, palette, RANDOM)
                            .lyingFlat(0.03F).withPeakAlpha(alpha).withPixels(1),
                    x, pixelFloorY, z, RANDOM
            );
        }
    }

    public static void spawnFallingMeteor(ClientLevel world, Vec3 impact, double floorY, float progress) {
        Vec3 target = new Vec3(impact.f_82479_, floorY, impact.f_82481_);
        // The position follows the same curve as fallingPosition, aimed at the floor height rather
        // than the strike's own y.
        Vec3 position = fallingPosition(target, progress);
        // The trail moves along the whole fall path, spread over sixteen ticks.
        Vec3 rushTowardTarget = target.m_82546_(fallingPosition(target, 0.0F)).m_82490_(0.0625);
        // The trail velocity is the whole top-to-target vector divided by 16: (-7, -26, -3.5) ×
        // 0.0625, or about (-0.44, -1.63, -0.22) per tick.
        FireballLook.spawnTrail(world, position, rushTowardTarget, FALL_TRAIL_SIZE, true);
    }

    private static void spawnScorchedEarth(ClientLevel world, Vec3 centre, double floorY, double radius) {
        // The spawn counts scale with the disc's area.
        double area = Math.PI * radius * radius;

        // Multiplying the per-tick density by 20 gives the per-second rate that rollPixelsThisTick
        // takes. At radius 3, the area is about 28.3, so about 68 per second, or about 3.4 per
        // tick.
        int scorch = GreedDripParticle.rollPixelsThisTick(RANDOM, (float) (area * SCORCH_PIXELS_PER_SQUARE_BLOCK * 20.0));
        for (int i = 0; i < scorch; i++) {
            Vec3 position = randomPointInside(centre, radius);
            double pixelFloorY = FloorPlacement.floorNear(world, position.f_82479_, floorY, position.f_82481_);
            if (Double.isNaN(pixelFloorY)) {
                continue;
            }
            NovaWaveParticles.addOnFloor(
                    new DelayedPixelParticle(
                            world, position.f_82479_, pixelFloorY, position.f_82481_, 0.0, 0.0, 0.0, 1.0, 0.0F,
                            NovaWaveParticles.lifeAround(RANDOM, SCORCH_LIFE_TICKS, 0.7, 1.3), SCORCH_COLORS, RANDOM
                    ).lyingFlat(0.02F).withPeakAlpha(SCORCH_ALPHA).withHold(0.4F).withPixels(1),
                    position.f_82479_, pixelFloorY, position.f_82481_, RANDOM
            );
        }

        // Embers use the same per-tick-to-per-second conversion; at radius 3, that is about 17 per
        // second, or under one per tick.
        int embers = GreedDripParticle.rollPixelsThisTick(RANDOM, (float) (area * EMBERS_PER_SQUARE_BLOCK * 20.0));
        for (int i = 0; i < embers; i++) {
            Vec3 position = randomPointInside(centre, radius);
            double pixelFloorY = FloorPlacement.floorNear(world, position.f_82479_, floorY, position.f_82481_);
            if (Double.isNaN(pixelFloorY)) {
                continue;
            }
            // Embers launched upward from just above the floor.
            NovaWaveParticles.addOnFloor(
                    new DelayedPixelParticle(
                            world, position.f_82479_, pixelFloorY + 0.03, position.f_82481_,
                            NovaWaveParticles.between(RANDOM, -0.01, 0.01), NovaWaveParticles.between(RANDOM, 0.02, 0.06),
                            NovaWaveParticles.between(RANDOM, -0.01, 0.01), 0.97, 0.0F,
                            NovaWaveParticles.lifeAround(RANDOM, EMBER_LIFE_TICKS, 0.7, 1.3), EMBER_COLORS, RANDOM
                    ).withGravity(EMBER_GRAVITY).withHold(0.5F).withPixels(1),
                    position.f_82479_, pixelFloorY, position.f_82481_, RANDOM
            );
        }
    }

    /**
     * A uniformly distributed point in the disc of the given radius around the centre.
     */
    private static Vec3 randomPointInside(Vec3 centre, double radius) {
        double angle = RANDOM.nextDouble() * Math.PI * 2.0;
        // Taking the square root of the random radius spreads points evenly over the area; without
        // it, points would crowd toward the centre.
        double distance = radius * Math.sqrt(RANDOM.nextDouble());
        return new Vec3(centre.f_82479_ + Math.cos(angle) * distance, centre.f_82480_, centre.f_82481_ + Math.sin(angle) * distance);
    }

    /**
     * The impact of a skyfall meteor on a floor shape: a burst on the shape through
     * {@link VesselFightEffects}, plus a blast at the shape's centre.
     */
    public static void spawnSkyfallImpact(ClientLevel world, FloorShape shape, float strength, double floorY) {
        VesselFightEffects.floorImpactBurst(shape, Math.max(SKYFALL_MIN_STRENGTH, strength), SKYFALL_IMPACT_COLORS, floorY);
        // The blast is centred on the shape at the given floor height, with the fixed 2.5 radius.
        spawnImpact(world, new Vec3(shape.x(), floorY, shape.z()), SKYFALL_BLAST_RADIUS);
    }

    /**
     * One meteor of a shower landing at the given point.
     */
    public static void spawnShowerMeteor(ClientLevel world, Vec3 target, float size) {
        // Same call as spawnImpact except for the last flag, which is true here.
        FireballLook.spawnBlast(world, target, size, true, true);
    }

    /**
     * The blast where a meteor hits the floor.
     */
    public static void spawnImpact(ClientLevel world, Vec3 impact, float size) {
        FireballLook.spawnBlast(world, impact, size, true, false);
    }
}
