package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.entity.ChaosMineEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client particle look for the Chaos Cube and its chest-trap variant. Both share one particle
 * design; the colour register tells them apart: violet for Chaos, TNT orange/red for a chest trap.
 * The register is picked from {@code ChaosMineEntity#isChestTrap} wherever a colour is chosen.
 * <ul>
 *   <li>airborne — a short trail at the cube's centre;</li>
 *   <li>armed — an infrequent flat glint at the cube's feet;</li>
 *   <li>exploding — a small glowing fuse ball;</li>
 *   <li>detonation — a floor wave with rays, glow balls, glitter and floor scorch.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class ChaosCubeLook {
    /**
     * One random source is shared by every cube and burst on the client.
     */
    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    /** Chaos register — violets. */
    static final int[] CHAOS_CORE_COLORS  = {0xFFFFFF, 0xFAF5FF, 0xF3E8FF}; // white-hot sparks
    static final int[] CHAOS_COLORS  = {0xE9D5FF, 0xD8B4FE, 0xC084FC, 0xF0ABFC, 0xE879F9};
    static final int[] CHAOS_DEEP_COLORS = {0xA855F7, 0x9333EA, 0xC026D3, 0x7E22CE}; // deep violets

    /** TNT register — used for chest-trap cubes. */
    private static final int[] TNT_CORE_COLORS  = {0xFFFFFF, 0xFFF4CC, 0xFFE1A6}; // white-hot sparks
    private static final int[] TNT_COLORS  = {0xFFE07A, 0xFFBA55, 0xFF8C32, 0xF56A32}; // orange/amber
    private static final int[] TNT_DEEP_COLORS = {0xC94C2D, 0xA33324, 0x70251D}; // deep reds

    /** Lifetime of the airborne trail pixels. */
    private static final int FLIGHT_TRAIL_LIFE_TICKS = 6;

    /** Armed readout: a short infrequent glint at the cube's feet, nothing more. */
    private static final int ARMED_GLINT_INTERVAL_TICKS = 12;
    /**
     * Shorter than ARMED_GLINT_INTERVAL_TICKS, so one cube's glints never overlap.
     */
    private static final int ARMED_GLINT_LIFE_TICKS = 10;
    private static final double ARMED_GLINT_SPREAD = 0.22;
    private static final float ARMED_GLINT_ALPHA = 0.7f;

    private static final int FUSE_GLOW_PIXELS = 4; 
    private static final double FUSE_GLOW_RADIUS = 0.16;
    /**
     * The fuse ball is respawned every tick while exploding. A 2-tick life keeps it lit without
     * piling up pixels.
     */
    private static final int FUSE_GLOW_LIFE_TICKS = 2;

    /** Dark violet void glow, drawn only for burst shapes with void pixels. */
    private static final int[] CHAOS_VOID_COLORS = {0x140726, 0x1E0B3B, 0x2E1065, 0x3B0764};

    /**
     * Tuning for one detonation: floor wave, rays, core/halo/void glow balls, glitter and floor
     * scorch.
     */
    private record BurstShape(NovaWaveParticles.WaveShape wave, double centerLift,
                              int rays, int pixelsPerRay, int rayTravelTicks, int rayLifeTicks, double rayReachShare,
                              int corePixels, double coreRadius, int coreLifeTicks,
                              int haloPixels, double haloRadius, int haloLifeTicks,
                              int voidPixels, double voidRadius, int voidLifeTicks,
                              int glitterPixels, int glitterLifeTicks,
                              int scorchPixels, int scorchLifeTicks) {}

    /** Mine detonation: the core lifts a quarter block above the origin; no void glow. */
    private static final BurstShape MINE_BURST = new BurstShape(
            new NovaWaveParticles.WaveShape(5, 0.78, 5, 48), 0.25,
            9, 5, 5, 10, 0.7,
            14, 0.25, 4, 12, 0.55, 7, 0, 0.0, 0, 14, 18, 16, 26);
    /**
     * Cube self-detonation: bigger than the mine burst — wider ring, more and longer-lived rays,
     * a fuller cloud and a void glow.
     */
    private static final BurstShape CUBE_BLAST = new BurstShape(
            new NovaWaveParticles.WaveShape(7, 0.80, 6, 110), 0.0,
            18, 7, 6, 13, 0.55,
            30, 0.45, 5, 26, 1.0, 9, 34, 0.7, 16, 36, 24, 60, 32);

    /** Factor the ray speed is dragged by per tick (shared with the spawn-time travel math). */
    private static final double BURST_RAY_DRAG = 0.8;
    private static final float BURST_RAY_HOLD = 0.35f;
    /** The halo is drawn fainter than the core. */
    private static final float BURST_HALO_ALPHA = 0.45f;
    private static final float BURST_VOID_ALPHA = 0.85f;
    private static final double BURST_GLITTER_GRAVITY = 0.014;
    private static final float BURST_SCORCH_ALPHA = 0.55f;

    /**
     * Only static helpers; not instantiable.
     */
    private ChaosCubeLook() {}

    /** Client tick: airborne trail, armed glint and fuse glow, depending on the cube's state. */
    public static void tick(ChaosMineEntity mine) {
        // Server-side instances have no client level and draw nothing.
        if (!(mine.f_19853_ instanceof ClientLevel level)) return;
        // Classic mode suppresses this whole look, including the fuse glow.
        if (selnenor.vault.client.particles.ClassicAbilityParticles.isClassic()) return;

        // TNT for a chest trap, Chaos otherwise.
        int[] colors = mine.isChestTrap() ? TNT_COLORS : CHAOS_COLORS;
        int[] core  = mine.isChestTrap() ? TNT_CORE_COLORS  : CHAOS_CORE_COLORS;

        // Trail and fuse glow come from the bounding-box centre. The glint uses the feet position
        // instead.
        Vec3 center = mine.m_142469_().m_82399_();

        // States other than 0, 1 and 2 draw nothing.
        switch (mine.getState()) {
            case 0 -> {
                if (!mine.m_20096_()) {
                    // Airborne trail in the current register.
                    NovaWaveParticles.add(new DelayedPixelParticle(level,
                            center.f_82479_, center.f_82480_, center.f_82481_, 0, 0, 0, 1.0, 0f, FLIGHT_TRAIL_LIFE_TICKS,
                            colors, RANDOM).withHold(0.3f).withPixels(1));
                }
            }
            case 1 -> {
                // Offset by entity id so cubes don't glint in sync.
                if ((mine.f_19797_ + mine.m_142049_()) % ARMED_GLINT_INTERVAL_TICKS == 0) {
                    spawnArmedGlint(level, mine.m_20182_(), colors);
                }
            }
            case 2 -> {
                // Fuse glow: a small glowing ball, randomly in core or main colours.
                NovaWaveParticles.spawnGlowBall(level, center, FUSE_GLOW_PIXELS, FUSE_GLOW_RADIUS,
                        FUSE_GLOW_LIFE_TICKS, 1.0f, 2,
                        RANDOM.nextBoolean() ? core : colors, RANDOM);
            }
            default -> {
            }
        }
    }

    /** The armed readout on the floor: one flat flash near the cube's feet. */
    private static void spawnArmedGlint(ClientLevel level, Vec3 feet, int[] colors) {
        double x = feet.f_82479_ + NovaWaveParticles.between(RANDOM, -ARMED_GLINT_SPREAD, ARMED_GLINT_SPREAD);
        double z = feet.f_82481_ + NovaWaveParticles.between(RANDOM, -ARMED_GLINT_SPREAD, ARMED_GLINT_SPREAD);
        NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level,
                x, feet.f_82480_, z, 0, 0, 0, 1.0, 0f, ARMED_GLINT_LIFE_TICKS, colors, RANDOM)
                .lyingFlat(0.02f).withPeakAlpha(ARMED_GLINT_ALPHA).withHold(0.4f).withPixels(1),
                x, feet.f_82480_, z, RANDOM);
    }

    /** Chaos Mine detonation in the Chaos register. */
    public static void spawnMineBurst(ClientLevel level, Vec3 feet, float radius) {
        spawnChaosBurst(level, feet, radius, MINE_BURST, CHAOS_CORE_COLORS, CHAOS_COLORS, CHAOS_DEEP_COLORS);
    }

    /** Cube self-detonation: the larger blast, in the Chaos register. */
    public static void spawnCubeBlast(ClientLevel level, Vec3 center, float radius) {
        spawnChaosBurst(level, center, radius, CUBE_BLAST, CHAOS_CORE_COLORS, CHAOS_COLORS, CHAOS_DEEP_COLORS);
    }

    /** Trap mine detonation: the mine shape (MINE_BURST) in the TNT register. */
    public static void spawnTrapMineBurst(ClientLevel level, Vec3 feet, float radius) {
        spawnChaosBurst(level, feet, radius, MINE_BURST, TNT_CORE_COLORS, TNT_COLORS, TNT_DEEP_COLORS);
    }

    private static void spawnChaosBurst(ClientLevel level, Vec3 origin, float radius, BurstShape shape,
                                  int[] coreColors, int[] mainColors, int[] deepColors) {
        // Floor ring in the main colours.
        NovaWaveParticles.FloorWave wave = NovaWaveParticles.spawnRing(level, origin, radius,
                shape.wave(), shape.wave().ringPixels(), mainColors, RANDOM);
        // The mine lifts its core 0.25 above the feet. The cube blast is already centred, so its
        // lift is 0.
        Vec3 center = origin.m_82520_(0, shape.centerLift(), 0);
        double banking = wave.floorY() + 0.03; // airborne pixels stay just above the floor

        // Rays: pixels further along a ray fly faster, so the ray stretches out as it travels;
        // colours go from core to deep along the ray.
        for (int i = NovaWaveParticles.scaled(shape.rays()); i > 0; i--) {
            Vec3 heading = NovaWaveParticles.randomBurstDirection(RANDOM);
            // Each ray gets its own reach, 0.75–1.1 of the shape's share of the radius. For a mine
            // with radius 4 that is 2.1 to 3.08 blocks.
            double reach = radius * shape.rayReachShare() * NovaWaveParticles.between(RANDOM, 0.75, 1.1);
            for (int s = 1; s <= shape.pixelsPerRay(); s++) {
                double t = (double) s / shape.pixelsPerRay();
                // Each tick the particle's speed is multiplied by BURST_RAY_DRAG, so over n ticks
                // it travels v·(1−dⁿ)/(1−d). Solving for v puts the pixel at share t of the reach
                // after rayTravelTicks. Example for the mine: n = 5, d = 0.8, so 0.8⁵ = 0.32768
                // and v = reach·t·0.2/0.67232 ≈ 0.2975·reach·t. A reach of 2 gives about 0.595 per
                // tick for the tip pixel. Changing the drag or the travel ticks keeps this
                // consistent only because both go through this formula.
                double speed = reach * t * (1 - BURST_RAY_DRAG) / (1 - Math.pow(BURST_RAY_DRAG, shape.rayTravelTicks()));
                // Colour bands by share along the ray. With 5 pixels per ray, t = 0.2 is core, t =
                // 0.4 and 0.6 are main, and t = 0.8 and 1.0 are deep.
                int[] stationColors = (t < 0.3) ? coreColors : (t < 0.7) ? mainColors : deepColors;
                // The vertical speed uses the absolute heading, so rays never head downward. The
                // height floor below also keeps them above the ground.
                NovaWaveParticles.add(new DelayedPixelParticle(level,
                        center.f_82479_, center.f_82480_, center.f_82481_,
                        heading.f_82479_ * speed, Math.abs(heading.f_82480_) * speed, heading.f_82481_ * speed,
                        BURST_RAY_DRAG, 0f,
                        NovaWaveParticles.lifeAround(RANDOM, shape.rayLifeTicks(), 0.8, 1.2), stationColors, RANDOM)
                        .withHold(BURST_RAY_HOLD).withPixels(t < 0.5 ? 2 : 1)
                        .betweenHeights(banking, Double.POSITIVE_INFINITY));
            }
        }

        // Glowing core + fainter halo.
        NovaWaveParticles.spawnGlowBall(level, center, shape.corePixels(), shape.coreRadius(),
                shape.coreLifeTicks(), 1.0f, 3, coreColors, RANDOM);
        NovaWaveParticles.spawnGlowBall(level, center, shape.haloPixels(), shape.haloRadius(),
                shape.haloLifeTicks(), BURST_HALO_ALPHA, 3, mainColors, RANDOM);
        // Void glow, only for shapes with void pixels.
        if (shape.voidPixels() > 0)
            NovaWaveParticles.spawnGlowBall(level, center, shape.voidPixels(), shape.voidRadius(),
                    shape.voidLifeTicks(), BURST_VOID_ALPHA, 3, CHAOS_VOID_COLORS, RANDOM);

        // Glitter: lobbed upward in random directions, falling back under gravity.
        for (int i = NovaWaveParticles.scaled(shape.glitterPixels()); i > 0; i--) {
            Vec3 lob = NovaWaveParticles.randomBurstDirection(RANDOM);
            double speed = NovaWaveParticles.between(RANDOM, 0.06, 0.16);
            // The extra 0.05 upward speed lifts even flat lobs before gravity pulls them back to
            // the banking height.
            NovaWaveParticles.add(new DelayedPixelParticle(level,
                    center.f_82479_, center.f_82480_, center.f_82481_,
                    lob.f_82479_ * speed, Math.abs(lob.f_82480_) * speed + 0.05, lob.f_82481_ * speed,
                    0.93, (float) NovaWaveParticles.between(RANDOM, 0, 2),
                    NovaWaveParticles.lifeAround(RANDOM, shape.glitterLifeTicks(), 0.7, 1.3),
                    RANDOM.nextFloat() < 0.3f ? coreColors : mainColors, RANDOM)
                    .withGravity(BURST_GLITTER_GRAVITY).withHold(0.5f).withPixels(1)
                    .betweenHeights(banking, Double.POSITIVE_INFINITY));
        }

        // Scorch marks on the floor inside the ring, each appearing when the wave reaches it.
        for (int i = NovaWaveParticles.scaled(shape.scorchPixels()); i > 0; i--) {
            NovaWaveParticles.FloorPoint scorch = wave.randomPointInside(level, RANDOM);
            // Points with no floor are skipped rather than retried, so fewer scorch marks than the
            // scaled count may appear.
            if (!scorch.hasFloor()) continue;
            // The spawn delay is the wave's arrival time at this point's share of the radius, so
            // scorch appears as the ring passes.
            NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level,
                    scorch.x(), scorch.floorY(), scorch.z(), 0, 0, 0, 1.0,
                    wave.arrivalTicks(scorch.shareOfDistance()),
                    NovaWaveParticles.lifeAround(RANDOM, shape.scorchLifeTicks(), 0.8, 1.2),
                    deepColors, RANDOM).lyingFlat(0.02f).withPeakAlpha(BURST_SCORCH_ALPHA)
                    .withHold(0.4f).withPixels(1), scorch, RANDOM);
        }
    }

}
