package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Pixel particle for Greed visuals. A given particle either straight-flies along its spawn velocity
 * (sparkles, bursts) or follows downward acceleration (drip fall) for gravity-driven motion.
 *
 * <p>Each particle has its own lifetime, velocity, colour, and physics. Lifetime is bounded randomly
 * so spawned groups fade at different times.
 */
@OnlyIn(Dist.CLIENT)
public class GreedDripParticle extends GreedPixelBaseParticle {

    // ========================================================================
    // Physics & lifecycle constants
    // ========================================================================

    /** Downward pull for falling drip pixels (gravity per tick). */
    private static final double DRIP_GRAVITY_PER_TICK = 0.012D;

    /** Total ticks a falling drip pixel lives before fading out. */
    private static final int DRIP_LIFETIME_TICKS = 34;

    /** Axis-uniform random spawn velocity used by all sparkle spawns. */
    private static final double SPARKLE_SPEED = 0.06D;

    /** Per-tick velocity retention for sparkle and burst pixels. */
    private static final double SPARKLE_DRAG = 0.82D;

    /** Minimum lifetime for sparkle pixels (with a random spread on top). */
    private static final int SPARKLE_MIN_LIFETIME_TICKS = 8;

    /** Random extra lifetime added to {@link #SPARKLE_MIN_LIFETIME_TICKS}. */
    private static final int SPARKLE_LIFETIME_SPREAD_TICKS = 6;

    /** Minimum lifetime for burst pixels — slightly longer-lived than sparkles. */
    private static final int BURST_MIN_LIFETIME_TICKS = 14;

    /** Random extra lifetime added to {@link #BURST_MIN_LIFETIME_TICKS}. */
    private static final int BURST_LIFETIME_SPREAD_TICKS = 12;

    /** Ticks of linear fade-out at the end of every pixel's life. */
    private static final int FADE_OUT_TICKS = 8;

    /** Cap on pixel particles per call when the {@code minimal} particle setting is active. */
    private static final int MINIMAL_PARTICLES_PIXEL_COUNT = 6;

    /* ---- Shared colour palettes ----
     * Acid = lighter green, dark green for contrast; dust = near-white with grey.
     * Gold ({@code GOLD_COLORS}) and white+gold ({@code WHITE_AND_GOLD_COLORS}) come from base. */

    /** Lighter green → dark green acid colour palette (4 stops). */
    private static final int[] ACID_COLORS = {14221210, 10288954, 5951497, 4168198};

    /** Near-white / grey color palette used for the dust-puff effect. */
    private static final int[] DUST_COLORS = {15591128, 13616046, 11444102, 9206886};

    // ========================================================================
    // Particle-setting divisors (Minecraft's vanilla particle reduction)
    // ========================================================================

    private static final int DECREASED_PARTICLES_DIVISOR = 3;

    /**
     * Rate divisor for MINIMAL. It divides rather than caps, so a steady 30/s stream drops to 5/s
     * instead of being clipped per call.
     */
    private static final int MINIMAL_PARTICLES_RATE_DIVISOR = 6;
    /**
     * Game tick rate, used to turn per-second rates into per-tick fractions.
     */
    private static final float TICKS_PER_SECOND = 20.0F;

    // ========================================================================
    // Ground puff / gather animation constants
    // ========================================================================

    /** Per-tick drag for ground-puff and gathering-ring particles. */
    private static final double GROUND_DRAG = 0.82D;

    /**
     * Calibration of the requested travel distance onto starting speed under
     * {@link #GROUND_DRAG}. With per-tick drag {@code d} and starting speed {@code s}, the summed
     * distance is {@code s / (1 - d)}; the constant below is {@code 1 / (1 - d)} for
     * {@link #GROUND_DRAG}.
     */
    private static final double GROUND_TRAVEL_PER_START_SPEED =
            1.0D / (1.0D - GROUND_DRAG);

    /** Smaller than {@link #DRIP_GRAVITY_PER_TICK} — the puff lifts only slightly off the ground. */
    private static final double GROUND_LIFT_GRAVITY_PER_TICK = 0.004D;

    /** Slight vertical offset above the source's floor Y so the puff doesn't intersect the block face. */
    private static final double GROUND_START_HEIGHT = 0.06D;

    /** Base upward launch speed; the high end of the random spread on top of this is
     *  {@link #PUFF_MIN_LIFT_SPEED} + {@link #PUFF_LIFT_SPEED_SPREAD}. */
    private static final double PUFF_MIN_LIFT_SPEED = 0.015D;

    /** Random extra vertical lift mixed onto {@link #PUFF_MIN_LIFT_SPEED}. */
    private static final double PUFF_LIFT_SPEED_SPREAD = 0.045D;

    /**
     * Inner cluster radius as a fraction of the requested puff radius — pixels start within this
     * inner radius and travel over the remaining share.
     */
    private static final double PUFF_CORE_SHARE_OF_RADIUS = 0.30D;

    /** Lower lifetime bound for the ground-puff particle. */
    private static final int GROUND_MIN_LIFETIME_TICKS = 14;

    /** Random extra lifetime added to {@link #GROUND_MIN_LIFETIME_TICKS}. */
    private static final int GROUND_LIFETIME_SPREAD_TICKS = 10;

    /** Lower lifetime bound for gathering-ring particles (a touch longer than the puff). */
    private static final int GATHER_MIN_LIFETIME_TICKS = 18;

    /** Random extra lifetime for gathering particles. */
    private static final int GATHER_LIFETIME_SPREAD_TICKS = 6;

    /* ---- Shared flat motes: rising / flowing ---- */

    /** Gentle upward gather drift rate. */
    private static final double GATHER_LIFT_SPEED = 0.010D;

    /** "Rising" single-direction speed. */
    private static final double MOTE_RISE_SPEED = 0.018D;

    /** Random XZ drift range for rising motes. */
    private static final double MOTE_DRIFT_SPEED = 0.006D;

    /** Lifetime band used by {@link #spawnRisingMote(ClientLevel, double, double, double, int[])}. */
    private static final int MOTE_MIN_LIFETIME_TICKS = 16;

    /**
     * Mote lifetime is 16..26 ticks inclusive, so a mote rises about 0.29..0.47 blocks and drifts
     * at most about 0.16 blocks sideways.
     */
    private static final int MOTE_LIFETIME_SPREAD_TICKS = 10;

    /* ---- Flowing motes: fast theme pixel rising upward ---- */

    private static final double FLOW_RISE_SPEED = 0.040D;

    /**
     * Flow lifetime is 22..32 ticks; at FLOW_RISE_SPEED with no drag that is about 0.88..1.28
     * blocks of rise.
     */
    private static final int FLOW_MIN_LIFETIME_TICKS = 22;
    private static final int FLOW_LIFETIME_SPREAD_TICKS = 10;

    // ========================================================================
    // Per-particle mutable state
    // ========================================================================

    private final double downwardAcceleration;
    /**
     * Multiplied into every velocity component after each move. 1 leaves velocity unchanged; 0.82
     * keeps 82% per tick.
     */
    private final double drag;

    /**
     * Private so that every particle goes through a spawn helper, which registers it with the
     * particle engine.
     */
    private GreedDripParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xd,
            double yd,
            double zd,
            double downwardAcceleration,
            double drag,
            int lifetime,
            int[] colors,
            RandomSource random
    ) {
        super(level, x, y, z, colors, random);
        // Assigned after super so these values replace anything the base constructor set for these
        // fields.
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.downwardAcceleration = downwardAcceleration;
        this.drag = drag;
        this.f_107225_ = lifetime;
        // On for every particle; only spawnPixelPassingThroughBlocks turns it off afterwards.
        this.f_107219_ = true;
    }

    // ========================================================================
    // Public helpers: particle-setting scaling + per-tick rate rolling
    // ========================================================================

    /**
     * Scales a per-call particle count to Minecraft's particle setting (all / decreased / minimal).
     */
    public static int scaleForParticleSetting(int pixelCount) {
        // Examples with ALL/DECREASED/MINIMAL: 10 → 10/3/6; 4 → 4/1/4.
        return switch (Minecraft.m_91087_().f_91066_.f_92073_) {
            case ALL -> pixelCount;
            // Integer division floors, and the result never drops below 1, so a small group still
            // shows one pixel.
            case DECREASED -> Math.max(1, pixelCount / DECREASED_PARTICLES_DIVISOR);
            // A cap only: counts at or below 6 pass through unchanged.
            case MINIMAL -> Math.min(pixelCount, MINIMAL_PARTICLES_PIXEL_COUNT);
        };
    }

    /**
     * Scales a per-second particle rate to Minecraft's particle setting. Unlike the per-call
     * variant, the minimal setting divides the rate instead of capping it.
     */
    public static float scalePixelsPerSecondForParticleSetting(float pixelsPerSecond) {
        // No floor here, so the result may fall below one pixel per tick. rollPixelsThisTick turns
        // that into an occasional pixel.
        return switch (Minecraft.m_91087_().f_91066_.f_92073_) {
            case ALL -> pixelsPerSecond;
            case DECREASED -> pixelsPerSecond / DECREASED_PARTICLES_DIVISOR;
            // Example: 30/s becomes 10/s under DECREASED and 5/s under MINIMAL.
            case MINIMAL -> pixelsPerSecond / MINIMAL_PARTICLES_RATE_DIVISOR;
        };
    }

    /**
     * Rolls a whole pixel count for this tick from a continuous per-second rate. The fractional
     * remainder is randomised so low or particle-setting-scaled rates stay even, rather than
     * spawning in visible bursts.
     */
    public static int rollPixelsThisTick(RandomSource random, float pixelsPerSecond) {
        // Scaling happens here, so callers pass the unscaled rate; scaling again would reduce it
        // twice.
        float scaledRate = scalePixelsPerSecondForParticleSetting(pixelsPerSecond);
        float pixelsThisTick = scaledRate / TICKS_PER_SECOND;
        // Cast truncates toward zero. For example, 30/s gives 1.5 per tick: a base of 1, plus 1
        // more on half the ticks, which averages 30 per 20 ticks.
        int baseCount = (int) pixelsThisTick;
        float fractional = pixelsThisTick - baseCount;
        // One random draw per call decides the extra pixel, so each tick is independent and no
        // remainder is carried over.
        return baseCount + (random.nextFloat() < fractional ? 1 : 0);
    }

    // ========================================================================
    // Spawn helpers — public API
    // ========================================================================

    /**
     * Spawns a single falling gold drip pixel from the given world-space coordinates.
     */
    public static void spawnDrip(ClientLevel level, double x, double y, double z) {
        // A new generator for each call. The same instance is handed to the particle.
        RandomSource random = JavaRandom.ofNanoTime();

        ParticleEngine particleEngine = Minecraft.m_91087_().f_91061_;
        particleEngine.m_107344_(new GreedDripParticle(
                level,
                x, y, z,
                0D, 0D, 0D,
                DRIP_GRAVITY_PER_TICK,
                1D,
                DRIP_LIFETIME_TICKS,
                GOLD_COLORS,
                random
        ));
    }

    /**
     * Spawns a single pixel with caller-controlled velocity, gravity, drag, lifetime, and colour.
     */
    public static void spawnPixel(
            ClientLevel level,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            double downwardAcceleration,
            double drag,
            int lifetime,
            int[] colors
    ) {
        Minecraft.m_91087_().f_91061_.m_107344_(new GreedDripParticle(
                level,
                x, y, z,
                velocityX, velocityY, velocityZ,
                downwardAcceleration,
                drag,
                lifetime,
                colors,
                JavaRandom.ofNanoTime()
        ));
    }

    /**
     * Variant of {@link #spawnPixel(ClientLevel, double, double, double, double, double, double,
     * double, double, int, int[])} without gravity or drag that disables block collision.
     */
    public static void spawnPixelPassingThroughBlocks(
            ClientLevel level,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            int lifetime,
            int[] colors
    ) {
        // Gravity 0 and drag 1, so the pixel keeps its exact spawn velocity for its whole life.
        GreedDripParticle particle = new GreedDripParticle(
                level,
                x, y, z,
                velocityX, velocityY, velocityZ,
                0D, 1D,
                lifetime,
                colors,
                JavaRandom.ofNanoTime()
        );
        // Set after construction to override the constructor's true; it must stay before
        // registration below.
        particle.f_107219_ = false;

        Minecraft.m_91087_().f_91061_.m_107344_(particle);
    }

    /** Spawns sparkle pixels that drift in random straight-line directions. */
    public static void spawnSparkle(
            ClientLevel level,
            double centerX,
            double centerY,
            double centerZ,
            int pixelCount
    ) {
        spawnPixels(
                level, centerX, centerY, centerZ,
                pixelCount,
                SPARKLE_SPEED,
                SPARKLE_MIN_LIFETIME_TICKS, SPARKLE_LIFETIME_SPREAD_TICKS,
                WHITE_AND_GOLD_COLORS
        );
    }

    /** Sparkle in the given palette instead of white and gold. */
    public static void spawnSparkle(
            ClientLevel level,
            double centerX,
            double centerY,
            double centerZ,
            int pixelCount,
            int[] colors
    ) {
        spawnPixels(
                level, centerX, centerY, centerZ,
                pixelCount,
                SPARKLE_SPEED,
                SPARKLE_MIN_LIFETIME_TICKS, SPARKLE_LIFETIME_SPREAD_TICKS,
                colors
        );
    }

    /** Burst of white-and-gold pixels spreading from a common origin. */
    public static void spawnBurst(
            ClientLevel level,
            double centerX,
            double centerY,
            double centerZ,
            int pixelCount,
            double speed
    ) {
        spawnBurst(level, centerX, centerY, centerZ, pixelCount, speed, WHITE_AND_GOLD_COLORS);
    }

    /** Burst of lighter-green-to-dark-green acid pixels spreading from a common origin. */
    public static void spawnAcidBurst(
            ClientLevel level,
            double centerX,
            double centerY,
            double centerZ,
            int pixelCount,
            double speed
    ) {
        spawnBurst(level, centerX, centerY, centerZ, pixelCount, speed, ACID_COLORS);
    }

    /** Burst of pixels with caller-supplied colour palette, spreading from a common origin. */
    public static void spawnBurst(
            ClientLevel level,
            double centerX,
            double centerY,
            double centerZ,
            int pixelCount,
            double speed,
            int[] colors
    ) {
        spawnPixels(
                level, centerX, centerY, centerZ,
                pixelCount,
                speed,
                BURST_MIN_LIFETIME_TICKS, BURST_LIFETIME_SPREAD_TICKS,
                colors
        );
    }

    /**
     * Radial outward burst scattered across the ground around the source. Pixels are flung
     * outward toward the puff radius and lift slightly while they travel.
     *
     * @param acid {@code true} → ACID_COLORS; {@code false} → WHITE_AND_GOLD_COLORS
     */
    public static void spawnGroundPuff(
            ClientLevel level,
            double centerX,
            double floorY,
            double centerZ,
            int pixelCount,
            double puffDistance,
            boolean acid
    ) {
        spawnGroundPuff(
                level, centerX, floorY, centerZ, pixelCount, puffDistance,
                acid ? ACID_COLORS : WHITE_AND_GOLD_COLORS
        );
    }

    /**
     * Dust-cloud variant of {@link #spawnGroundPuff} with an explicit near-white/grey palette.
     */
    public static void spawnDustPuff(
            ClientLevel level,
            double centerX,
            double floorY,
            double centerZ,
            int pixelCount,
            double puffDistance
    ) {
        spawnGroundPuff(level, centerX, floorY, centerZ, pixelCount, puffDistance, DUST_COLORS);
    }

    /**
     * Shared body of both public puff variants; only the palette differs.
     */
    public static void spawnGroundPuff(
            ClientLevel level,
            double centerX,
            double floorY,
            double centerZ,
            int pixelCount,
            double puffDistance,
            int[] colors
    ) {
        RandomSource random = JavaRandom.ofNanoTime();

        // Each pixel starts inside the core radius at a random angle and is launched outward
        // with a speed sized so it covers a random share of the remaining distance under
        // GROUND_DRAG. Vertical lift is random between PUFF_MIN_LIFT_SPEED and
        // PUFF_MIN_LIFT_SPEED + PUFF_LIFT_SPEED_SPREAD.
        ParticleEngine particleEngine = Minecraft.m_91087_().f_91061_;

        for(int i = 0; i < pixelCount; ++i) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Start radius is uniform in [0, 0.3 × puffDistance] at a random angle, so pixels
            // bunch toward the centre.
            double spawnInRadius = random.nextDouble() * puffDistance * PUFF_CORE_SHARE_OF_RADIUS;
            // Each pixel travels 60%..100% of the outer 70% of the radius. For puffDistance 2 that
            // is 0.84..1.4 blocks.
            double travel = puffDistance * (1.0D - PUFF_CORE_SHARE_OF_RADIUS) * (0.6D + 0.4D * random.nextDouble());
            // Dividing by 1/(1 − 0.82) gives speed = travel × 0.18. For example, 1.4 blocks needs
            // 0.252 per tick. Even the shortest 14-tick life covers about 94% of it, since 0.82^14
            // ≈ 0.06.
            double launchSpeed = travel / GROUND_TRAVEL_PER_START_SPEED;

            double launchSpeedX = Math.cos(angle) * launchSpeed;
            double launchSpeedZ = Math.sin(angle) * launchSpeed;

            // Lifetime is 14..24 ticks inclusive (nextInt upper bound is exclusive, hence +1).
            int lifetime = GROUND_MIN_LIFETIME_TICKS
                    + random.nextInt(GROUND_LIFETIME_SPREAD_TICKS + 1);

            // Vertical launch is 0.015..0.06 per tick. GROUND_LIFT_GRAVITY_PER_TICK pulls it back,
            // and drag limits sinking to about 0.004 × 0.82 / 0.18 ≈ 0.018 per tick.
            double launchSpeedY = PUFF_MIN_LIFT_SPEED + random.nextDouble() * PUFF_LIFT_SPEED_SPREAD;

            particleEngine.m_107344_(new GreedDripParticle(
                    level,
                    centerX + Math.cos(angle) * spawnInRadius,
                    floorY + GROUND_START_HEIGHT,
                    centerZ + Math.sin(angle) * spawnInRadius,
                    launchSpeedX, launchSpeedY, launchSpeedZ,
                    GROUND_LIFT_GRAVITY_PER_TICK,
                    GROUND_DRAG,
                    lifetime,
                    colors,
                    random
            ));
        }
    }

    /**
     * Spawns pixels around the source's floor circle, all flying toward the centre so they visibly
     * converge on the source block.
     */
    public static void spawnGatheringRing(
            ClientLevel level,
            double centerX,
            double floorY,
            double centerZ,
            int pixelCount,
            double initialRadius,
            boolean acid
    ) {
        spawnGatheringRing(
                level, centerX, floorY, centerZ, pixelCount, initialRadius,
                acid ? ACID_COLORS : WHITE_AND_GOLD_COLORS
        );
    }

    public static void spawnGatheringRing(
            ClientLevel level,
            double centerX,
            double floorY,
            double centerZ,
            int pixelCount,
            double initialRadius,
            int[] colors
    ) {
        RandomSource random = JavaRandom.ofNanoTime();

        // Pixels are spread evenly around the ring with a small random angle jitter. Each one
        // gets an inward speed sized so it covers its start distance to the centre under
        // GROUND_DRAG, plus a gentle upward lift.
        ParticleEngine particleEngine = Minecraft.m_91087_().f_91061_;

        for(int i = 0; i < pixelCount; ++i) {
            // The product with 2π is a double before dividing by pixelCount, so there is no
            // integer division. A count of 0 skips the loop entirely. The jitter only adds 0..0.2
            // rad, always in the same rotational direction.
            double angle = (Math.PI * 2.0D) * i / pixelCount + random.nextDouble() * 0.2D;
            // Start radius is 85%..100% of initialRadius.
            double spawnInRadius = initialRadius * (0.85D + random.nextDouble() * 0.15D);

            // Same drag calibration as the puff: the summed inward travel equals the start radius,
            // so pixels end at the centre rather than overshooting it. About 97% is covered by the
            // shortest 18-tick life.
            double launchSpeed = spawnInRadius / GROUND_TRAVEL_PER_START_SPEED;
            double inwardX = -Math.cos(angle) * launchSpeed;
            // Lift also decays under GROUND_DRAG and no gravity is applied, so total rise is only
            // about 0.010 / 0.18 ≈ 0.056 blocks.
            double inwardY = GATHER_LIFT_SPEED;
            double inwardZ = -Math.sin(angle) * launchSpeed;

            // Lifetime is 18..24 ticks inclusive.
            int lifetime = GATHER_MIN_LIFETIME_TICKS + random.nextInt(GATHER_LIFETIME_SPREAD_TICKS + 1);

            particleEngine.m_107344_(new GreedDripParticle(
                    level,
                    centerX + Math.cos(angle) * spawnInRadius,
                    floorY + GROUND_START_HEIGHT,
                    centerZ + Math.sin(angle) * spawnInRadius,
                    inwardX, inwardY, inwardZ,
                    0.0,
                    GROUND_DRAG,
                    lifetime,
                    colors,
                    random
            ));
        }
    }

    /**
     * Spawns a single pixel particle that drifts upward with slight random lateral wander.
     */
    public static void spawnRisingMote(
            ClientLevel level,
            double x,
            double y,
            double z,
            boolean acid
    ) {
        spawnRisingMote(level, x, y, z, acid ? ACID_COLORS : GOLD_COLORS);
    }

    /**
     * Unlike the boolean overload, the caller chooses the palette; the non-acid default there is
     * GOLD_COLORS, not white-and-gold.
     */
    public static void spawnRisingMote(ClientLevel level, double x, double y, double z, int[] colors) {
        RandomSource random = JavaRandom.ofNanoTime();

        // Lifetime is 16..26 ticks inclusive.
        int lifetime = MOTE_MIN_LIFETIME_TICKS + random.nextInt(MOTE_LIFETIME_SPREAD_TICKS + 1);
        double driftX = (random.nextDouble() * 2.0D - 1.0D) * MOTE_DRIFT_SPEED;
        double driftZ = (random.nextDouble() * 2.0D - 1.0D) * MOTE_DRIFT_SPEED;

        // No acceleration and no drag: the particle flies in a straight line at this velocity.
        Minecraft.m_91087_().f_91061_.m_107344_(new GreedDripParticle(
                level,
                x, y, z,
                driftX, MOTE_RISE_SPEED, driftZ,
                0D,
                1D,
                lifetime,
                colors,
                random
        ));
    }

    /**
     * Straight upward with no drift, drag or gravity. Lifetime is 22..32 ticks inclusive.
     */
    public static void spawnFlowingMote(
            ClientLevel level,
            double x,
            double y,
            double z,
            int[] colors
    ) {
        RandomSource random = JavaRandom.ofNanoTime();
        int lifetime = FLOW_MIN_LIFETIME_TICKS
                + random.nextInt(FLOW_LIFETIME_SPREAD_TICKS + 1);

        Minecraft.m_91087_().f_91061_.m_107344_(new GreedDripParticle(level,
                x, y, z,
                0D, FLOW_RISE_SPEED, 0D,
                0D, 1D,
                lifetime,
                colors,
                random
        ));
    }

    // ========================================================================
    // Internal spawn helper
    // ========================================================================

    /**
     * Random-velocity sparkle/burst spawner shared by {@link #spawnSparkle} and
     * {@link #spawnBurst}; per-particle lifetime is {@code minLifetime + random(spread)}.
     */
    private static void spawnPixels(
            ClientLevel level,
            double centerX,
            double centerY,
            double centerZ,
            int pixelCount,
            double speed,
            int minLifetimeTicks,
            int lifetimeSpreadTicks,
            int[] colors
    ) {
        RandomSource random = JavaRandom.ofNanoTime();
        ParticleEngine particleEngine = Minecraft.m_91087_().f_91061_;

        for(int i = 0; i < pixelCount; ++i) {
            // Each axis is uniform in [−speed, speed], so the spread fills a cube, and corner
            // directions reach up to speed × √3.
            double xd = (random.nextDouble() * 2.0D - 1.0D) * speed;
            double yd = (random.nextDouble() * 2.0D - 1.0D) * speed;
            double zd = (random.nextDouble() * 2.0D - 1.0D) * speed;
            // Sparkles live 8..14 ticks and bursts 14..26. Because every life is at most 8 ticks
            // longer than FADE_OUT_TICKS, each pixel starts fading within its first 8 ticks, and
            // the shortest sparkles start partly faded.
            int lifetime = minLifetimeTicks + random.nextInt(lifetimeSpreadTicks + 1);

            // Zero acceleration means the particle flies in a straight line at the spawn velocity.
            particleEngine.m_107344_(new GreedDripParticle(
                    level,
                    centerX,
                    centerY,
                    centerZ,
                    xd,
                    yd,
                    zd,
                    0D,
                    SPARKLE_DRAG,
                    lifetime,
                    colors,
                    random
            ));
        }
    }

    // ========================================================================
    // Tick update
    // ========================================================================

    @Override
    public void m_5989_() {
        // Copied before the age check and move, so these hold the values from the start of this
        // tick.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // Post-increment compares the old age. With lifetime L there are exactly L moves, and
        // removal happens on the tick after age reaches L.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        // Gravity is subtracted before the move, so it affects this tick's step. For a drip, whose
        // drag is 1, the fall speed grows by 0.012 each tick with no cap: about 7.1 blocks over 34
        // ticks.
        this.f_107216_ -= this.downwardAcceleration;
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        // Drag is applied after the move, so the first step uses the full spawn speed.
        // GROUND_TRAVEL_PER_START_SPEED relies on this order.
        this.f_107215_ *= this.drag;
        this.f_107216_ *= this.drag;
        this.f_107217_ *= this.drag;

        // Linear fade in the last FADE_OUT_TICKS so the particle's exit is not a hard pop.
        int ticksRemaining = this.f_107225_ - this.f_107224_;
        // Alpha is remaining/8, capped at 1. For example, 4 ticks left gives 0.5, and the final
        // moved tick gives 0.
        this.f_107230_ = Math.min(1F, ticksRemaining / (float) FADE_OUT_TICKS);
    }
}
