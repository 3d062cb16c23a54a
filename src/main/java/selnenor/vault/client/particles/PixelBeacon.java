/*
 * Each public tick method pairs a palette with a private Shape and calls spawn, which does all the
 * work. spawn measures the camera's distance to the column base and thins strands and core by that
 * distance. It rolls pixel counts for this tick and emits each pixel through GreedDripParticle,
 * and on some ticks adds a floor ring. Nothing is kept between calls except the game time read
 * from the level, so callers are expected to call once per tick per block.
 */
package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared per-tick spawner for rising pixel columns: pixel strands spiralling up around the block's center
 * plus a core flow, with an optional gathering ring on the floor. The shape and the color palette are
 * chosen per caller.
 */
@OnlyIn(Dist.CLIENT)
public final class PixelBeacon {

    /**
     * The three arrays are held by reference, so every caller shares the same palette constants.
     */
    public record Palette(int[] strandColors, int[] coreColors, int[] ringColors) {
    }

    /**
     * Speeds and drift are per tick, radians are per game tick, rates are per second, and
     * lifetimes run from minLifetimeTicks to minLifetimeTicks + lifetimeSpreadTicks inclusive.
     */
    public record Shape(double strandRadius, double strandRadiansPerTick, double strandRiseSpeed,
                        float strandPixelsPerSecond, double coreRiseSpeed, double coreSpread,
                        float corePixelsPerSecond, double sideDrift,
                        int minLifetimeTicks, int lifetimeSpreadTicks,
                        double startHeight, boolean gatheringRing) {
    }

    public static final Palette SCAVENGER_GREEN = new Palette(
            new int[] {0xE4FFB0, 0xC2F25C, 0xA9EC15, 0x86C80F, 0x5E9A0A}, // strands
            new int[] {0xFFFFFF, 0xF2FFD4, 0xD4FF7A},                     // core
            new int[] {0xD4FF7A, 0xA9EC15, 0x6FB00C});                    // ring
    public static final Palette ELIXIR_PURPLE = new Palette(
            new int[] {0xF0D0FF, 0xD98CFF, 0xC422EC, 0x9A12C0, 0x6E0A8C}, // strands
            new int[] {0xFFFFFF, 0xF6E0FF, 0xE6A8FF},                     // core
            new int[] {0xE6A8FF, 0xC422EC, 0x8A10B0});                    // ring

    private static final int[] SMOKE_GREYS = {0xD6D6D6, 0xB4B4B4, 0x929292, 0x707070, 0x545454};

    private static final Palette FLAME = new Palette(
            new int[] {0xFFF6C8, 0xFFE27A, 0xFFC23C},
            new int[] {0xFFE27A, 0xFFC23C, 0xFFAA3C, 0xFF8A1F, 0xF06A14}, new int[] {0xFFC23C});

    /**
     * BEAM is the only shape with a gathering ring; its pixels start 1.05 above the block's base.
     */
    private static final Shape BEAM = new Shape(0.32, 0.21, 0.12, 48, 0.17, 0.08, 20, 0.0, 40, 10, 1.05, true);
    private static final Shape SMOKE = new Shape(0.20, 0.08, 0.07, 8, 0.055, 0.10, 26, 0.008, 55, 20, 0.90, false);
    private static final Shape SHORT_FLAME = new Shape(0.16, 0.12, 0.07, 8, 0.06, 0.10, 22, 0.006, 20, 10, 0.9, false);
    /**
     * Start height 0.08 and slow rise keep this flame low and just above the block.
     */
    private static final Shape CAGE_FLAME = new Shape(0.20, 0.10, 0.025, 6, 0.022, 0.13, 12, 0.003, 14, 8, 0.08, false);

    private static final double START_HEIGHT_SPREAD = 0.15;
    private static final int RING_INTERVAL_TICKS = 40;
    private static final int RING_PIXELS = 28;
    private static final double RING_RADIUS = 1.5;
    private static final double RING_FLOOR_OFFSET = 0.02;

    // Each strand sits a third of a turn further around, so the strands interleave like a braid.
    private static final int STRANDS = 3;

    // Distance-scaled detail (measured from the camera): full detail up to FULL_DETAIL_DISTANCE, the strands
    // fade out by STRANDS_GONE_DISTANCE, the core thins down to FAR_CORE_SHARE by CORE_THIN_DISTANCE, and
    // the ring only shows within full detail range.
    private static final double FULL_DETAIL_DISTANCE = 24.0;
    private static final double STRANDS_GONE_DISTANCE = 48.0;
    private static final double CORE_THIN_DISTANCE = 96.0;
    private static final float FAR_CORE_SHARE = 0.35f;

    private PixelBeacon() {}

    public static void tick(ClientLevel level, BlockPos blockPos, Palette palette) {
        spawn(level, blockPos, palette, BEAM);
    }

    public static void tickFlame(ClientLevel level, BlockPos blockPos) {
        spawn(level, blockPos, FLAME, SHORT_FLAME);
    }

    /** A short, small flame starting just above the block. */
    public static void tickCageFlame(ClientLevel level, BlockPos blockPos) {
        spawn(level, blockPos, FLAME, CAGE_FLAME);
    }

    public static void tickSmoke(ClientLevel level, BlockPos blockPos, int[] sparkColors) {
        // The given colours become the strands while greys fill the core. A new Palette is built
        // each call, and SMOKE has no ring, so the ring greys go unused.
        spawn(level, blockPos, new Palette(sparkColors, SMOKE_GREYS, SMOKE_GREYS), SMOKE);
    }

    private static void spawn(ClientLevel level, BlockPos blockPos, Palette palette, Shape shape) {
        // A fresh RandomSource per call, seeded from the nano clock.
        RandomSource random = JavaRandom.ofNanoTime();
        long gameTime = level.m_46467_();
        double centerX = blockPos.m_123341_() + 0.5;
        double centerZ = blockPos.m_123343_() + 0.5;
        double startY = blockPos.m_123342_() + shape.startHeight();

        Vec3 viewer = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double distance = Math.sqrt(viewer.m_82531_(centerX, startY, centerZ));
        // Trace at 36 blocks: strandShare = 1 − 12/24 = 0.5 and coreShare = 1 − 12/72 ≈ 0.83. At
        // 100 blocks strands drop to 0 and the core is clamped to 0.35; within 24 both clamp to 1.
        float strandShare = (float) Mth.m_14008_(
                1 - (distance - FULL_DETAIL_DISTANCE) / (STRANDS_GONE_DISTANCE - FULL_DETAIL_DISTANCE), 0.0, 1.0);
        float coreShare = (float) Mth.m_14008_(
                1 - (distance - FULL_DETAIL_DISTANCE) / (CORE_THIN_DISTANCE - FULL_DETAIL_DISTANCE),
                FAR_CORE_SHARE, 1.0);

        // Pixels pass through blocks.
        int strandPixels = GreedDripParticle.rollPixelsThisTick(random, shape.strandPixelsPerSecond() * strandShare);
        for (int i = 0; i < strandPixels; i++) {
            // Pixels are dealt round-robin to the three strands. The base angle advances with game
            // time, so BEAM turns 0.21 rad per tick and strand 1 trails strand 0 by 2π/3.
            int strand = i % STRANDS;
            double angle = gameTime * shape.strandRadiansPerTick() + 2 * Math.PI * strand / STRANDS;
            GreedDripParticle.spawnPixelPassingThroughBlocks(level,
                    centerX + Math.cos(angle) * shape.strandRadius(),
                    startY + random.nextDouble() * START_HEIGHT_SPREAD,
                    centerZ + Math.sin(angle) * shape.strandRadius(),
                    sideDrift(random, shape),
                    shape.strandRiseSpeed(),
                    sideDrift(random, shape),
                    lifetime(random, shape),
                    palette.strandColors());
        }

        int corePixels = GreedDripParticle.rollPixelsThisTick(random, shape.corePixelsPerSecond() * coreShare);
        for (int i = 0; i < corePixels; i++) {
            GreedDripParticle.spawnPixelPassingThroughBlocks(level,
                    centerX + (random.nextDouble() * 2 - 1) * shape.coreSpread(),
                    startY,
                    centerZ + (random.nextDouble() * 2 - 1) * shape.coreSpread(),
                    sideDrift(random, shape),
                    shape.coreRiseSpeed(),
                    sideDrift(random, shape),
                    lifetime(random, shape),
                    palette.coreColors());
        }

        // The ring needs the shape flag, a camera within 24 blocks and a game time divisible by
        // 40. If spawn is not called on that exact tick, that ring is skipped.
        if (shape.gatheringRing() && distance <= FULL_DETAIL_DISTANCE && gameTime % RING_INTERVAL_TICKS == 0) {
            GreedDripParticle.spawnGatheringRing(level, centerX,
                    blockPos.m_123342_() + RING_FLOOR_OFFSET, centerZ,
                    GreedDripParticle.scaleForParticleSetting(RING_PIXELS), RING_RADIUS, palette.ringColors());
        }
    }

    private static double sideDrift(RandomSource random, Shape shape) {
        // A drift of zero or less returns 0 without drawing a random number.
        return shape.sideDrift() <= 0.0 ? 0.0 : (random.nextDouble() * 2 - 1) * shape.sideDrift();
    }

    private static int lifetime(RandomSource random, Shape shape) {
        // nextInt is exclusive, hence the +1: BEAM yields 40 + [0, 10], i.e. 40 to 50 ticks.
        return shape.minLifetimeTicks() + random.nextInt(shape.lifetimeSpreadTicks() + 1);
    }
}
