/*
 * Client-only particle effects for the vessel boss fight. `play` takes effect messages from the
 * server and, by their kind, hands them to shape helpers (burst, column, blade, ring, drain,
 * impact) or to VesselFightClient state. The tick hooks `vesselTick`, `acidOrbTrail` and
 * `pullSand` add effects that run continuously. Most helpers end in `spawn`, which builds a
 * DelayedPixelParticle held between a floor and a ceiling; `add` then hands it to the particle
 * engine. One shared RANDOM feeds every placement. The floor height comes from the message, from
 * `VesselFightClient.floorY()` or from `FloorPlacement.floorBelow`.
 */
package selnenor.vault.client.render.vessel;

import selnenor.vault.client.particles.DelayedPixelParticle;
import selnenor.vault.client.particles.FloorPlacement;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.vessel.VesselAcidOrbEntity;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Spawns fight particles directly into Minecraft's particle engine.
 */
@OnlyIn(Dist.CLIENT)
public final class VesselFightEffects {
    /**
     * Seeded from the nano clock and shared by every helper; it is also passed into each
     * DelayedPixelParticle.
     */
    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    /** Fight palette: hoard gold, echo lime, void purple, acid green. */
    private static final int[] GOLD_BURST = {0xFFF3A1, 0xFFD23F, 0xFF8A1F, 0xFFFFFF};
    private static final int[] HOARD_GOLD = {0xF2C94C, 0xFFF3A1};
    private static final int[] ECHO_LIME = {0xA3E635, 0xD9F99D, 0xF7FEE7};
    private static final int[] VOID_PURPLE = {0x8B5CF6, 0xC4B5FD, 0x1E1033};
    private static final int[] VOID_DARK = {0x8B5CF6, 0x1E1033};
    private static final int[] ACID = {0xA3E635, 0xD9F99D};
    private static final int[] ACID_BURNED = {0xA3E635, 0x365314, 0xD9F99D};
    private static final int[] ACID_SHADOW = {0x1A2E05};
    private static final int[] BEAM_SNAP = {0xD2384B, 0xFFD23F, 0xFFFFFF};
    private static final int[] ICE = {0xBFE8FF, 0xBFE8FF, 0xFFFFFF};
    private static final int[] SAND = {0xE9D8A6, 0xE9D8A6, 0xA3E635};
    private static final int[] COIN_SPARKLE = {0xFFF3A1, 0xF2C94C};
    private static final int[] REPUTATION_SPARKLE = {0xE879F9, 0xF5D0FE};
    /**
     * Compared with the tint in impactBurst: when the phase colour equals this exact value, the
     * GOLD_BURST palette replaces a palette built from the tint.
     */
    private static final int HOARD_PHASE_GOLD = 0xF2C94C;

    /** Particle budgets, scaled by the particle setting through {@link GreedDripParticle#scaleForParticleSetting}. */
    private static final int MAX_IMPACT_PIXELS = 220;
    /**
     * Pixels per block of shape area, before the strength fraction and the cap. For example, an
     * area of 50 at full strength gives 110 pixels, under the 220 cap.
     */
    private static final double IMPACT_PIXELS_PER_BLOCK = 2.2;
    /**
     * Random points to try inside a shape before a pixel falls back to the shape's centre.
     */
    private static final int IMPACT_PLACEMENT_TRIES = 6;

    /**
     * Spawn offset above the floor, so floor-level pixels start clear of the lower bound that
     * spawn sets at floor + 0.03.
     */
    private static final double FLOOR_LIFT = 0.05;
    private static final double HIP_HEIGHT = 0.70;
    private static final double LOW_HEIGHT = 0.60;
    private static final double COLUMN_HEIGHT = 0.90;

    /**
     * Drag handed to impact pixels; the other helpers pass their own literal values.
     */
    private static final double DEFAULT_DRAG = 0.92;

    /** Sand grains per tick drawn into a pull. */
    private static final int PULL_SAND_PER_TICK = 6;

    /** Motes spawned per awakening level per tick, and their shape. */
    private static final double AWAKENING_MOTES_PER_LEVEL_PER_TICK = 0.45;
    /**
     * Motes land in a ring 0.60 to 1.50 blocks from the vessel's centre.
     */
    private static final double AWAKENING_MOTE_MIN_RADIUS = 0.60;
    private static final double AWAKENING_MOTE_RADIUS_SPREAD = 0.90;
    /**
     * Rise speed falls between 0.045 and 0.075 per tick.
     */
    private static final double AWAKENING_MOTE_MIN_RISE_PER_TICK = 0.045;
    private static final double AWAKENING_MOTE_RISE_SPREAD_PER_TICK = 0.030;
    private static final double AWAKENING_MOTE_START_HEIGHT = 0.04;
    private static final double AWAKENING_MOTE_HIGHEST = 0.55;
    private static final int AWAKENING_MOTE_LIFE_TICKS = 7;

    /** Chance per tick that the exposed vessel leaks, and the height the drops start at. */
    private static final float EXPOSED_LEAK_CHANCE_PER_TICK = 0.7f;
    /**
     * Leak drops start this far above the floor, not relative to the vessel's own height.
     */
    private static final double EXPOSED_LEAK_HEIGHT = 0.9;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private VesselFightEffects() {
    }

    /** One dispatcher for every effect message. */
    public static void play(ClientboundVesselEffectMessage message) {
        // For most kinds the message's y is the floor. ORB_POP and TETHER_BREAK instead use y as
        // the spawn height and take the floor from VesselFightClient.
        double floor = message.y();

        switch (message.kind()) {
            case BLINK -> {
                // The arrival point (toX, toZ) gets the larger purple burst. The departure point
                // gets a smaller, darker one.
                burst(message.toX(), floor, message.toZ(), 26, VOID_PURPLE, 0.9, 0.03, 0.05, 14, 1);
                burst(message.x(), floor, message.z(), 18, VOID_DARK, 0.8, 0.03, 0.04, 12, 1);
            }
            case VANISH -> burst(message.x(), floor, message.z(), 26, VOID_PURPLE, 0.9, 0.03, 0.05, 14, 1);
            case COLUMN -> column(message.x(), floor, message.z(), message.value(), HOARD_GOLD);
            case ECHO -> column(message.x(), floor, message.z(), 1.2f, ECHO_LIME);
            // The trail colour comes from the message and is paired with pale gold.
            case TRAIL -> burst(message.x(), floor, message.z(), 10, new int[]{message.rgb(), 0xFFF3A1}, 0.9, 0.03, 0.03, 12, 1);
            // For blades, value carries the facing angle and secondValue the length.
            case BLADE -> blade(message.x(), floor, message.z(), message.value(), message.secondValue());
            case ORB_POP -> {
                double tether = VesselFightClient.floorY();
                // The pop height is clamped to at most 0.9 above the floor. A positive value
                // selects the burned acid palette.
                burstAt(message.x(), Math.min(message.y(), tether + 0.9), message.z(), tether, 22,
                        message.value() > 0 ? ACID_BURNED : ACID, 0.3, 0.03, 0.05, 14, 1);
            }
            case TETHER_BREAK ->
                    burstAt(message.x(), message.y(), message.z(), VesselFightClient.floorY(), 30, BEAM_SNAP,
                            0.4, 0.03, 0.06, 14, 1);
            case STAGGERED -> staggerRing(message.x(), floor, message.z());
            case STAGGER_GAIN -> {
                // Only about 60% of these messages produce sparks, which thins out frequent
                // stagger gains.
                if (RANDOM.nextFloat() < 0.6f) {
                    burst(message.x(), floor, message.z(), 4, ICE, 1.2, 0.03, 0.04, 10, 1);
                }
            }
            case DRAIN -> drain(message.x(), message.y(), message.z(), message.toX(), message.toZ());
            // The spear's value is rounded to an int before being stored.
            case SPEAR -> VesselFightClient.addSpear(message.x(), message.z(), Math.round(message.value()));
            case PULL -> VesselFightClient
                    .addPull(message.x(), message.z(), message.value(), message.secondValue(), message.rgb());
            // value is the circle radius, secondValue the strength fraction and rgb the tint. Echo
            // is always false here.
            case IMPACT_CIRCLE -> impactBurst(
                    FloorShape.circle(message.x(), message.z(), message.value()), message.secondValue(),
                    false, message.rgb(), floor);
            case DESATURATE -> VesselFightClient.desaturate(message.rgb());
        }
    }

    /** A pick-up sparkle in coin or reputation colours. */
    static void pickupSparkle(double x, double y, double z, boolean reputation) {
        // A radius of 0 puts every sparkle at one point; the outward spread then fans them out.
        // The height is capped at 1 block above the floor.
        double floor = VesselFightClient.floorY();
        int[] palette = reputation ? REPUTATION_SPARKLE : COIN_SPARKLE;
        burstAt(x, Math.min(y, floor + 1.0), z, floor, 10, palette, 0.0, 0.03, 0.04, 10, 1);
    }

    /** Shadow and drips trailing an acid orb. */
    public static void acidOrbTrail(VesselAcidOrbEntity orb) {
        // The level is null when no world is loaded; nothing is spawned then.
        ClientLevel level = Minecraft.m_91087_().f_91073_;

        if (level == null) {
            return;
        }

        // The floor is measured below the orb's current position, so the shadow follows uneven
        // ground.
        double floor = FloorPlacement.floorBelow(level, orb.m_20182_());
        // Shadow first, lying flat on the floor below the orb.
        for (int i = 0; i < 3; i++) {
            // Each shadow has zero velocity, no delay and a 3-tick life.
            DelayedPixelParticle shadow = new DelayedPixelParticle(
                    level,
                    orb.m_20185_() + (RANDOM.nextDouble() - 0.5) * 0.35, floor,
                    orb.m_20189_() + (RANDOM.nextDouble() - 0.5) * 0.35,
                    0.0, 0.0, 0.0, 1.0, 0.0f, 3, ACID_SHADOW, RANDOM
            ).lyingFlat(0.02f).withPixels(4).withPeakAlpha(0.6f);
            add(shadow);
        }

        // On 40% of calls a drip falls from the orb. Its ceiling is 0.5 above the orb's height, so
        // it starts inside its own height bounds.
        if (RANDOM.nextFloat() < 0.4f) {
            spawn(orb.m_20185_() + (RANDOM.nextDouble() - 0.5) * 0.4,
                    orb.m_20186_(),
                    orb.m_20189_() + (RANDOM.nextDouble() - 0.5) * 0.4,
                    floor,
                    0.0, -0.02, 0.0,
                    0.004, 1.0, 14, ACID, 1, orb.m_20186_() - floor + 0.5);
        }
    }

    /** Per-tick effects that follow the boss. */
    public static void vesselTick(TheVesselEntity vessel) {
        // Both exposed and staggered states leak; exposedLeak switches to the ice palette when
        // staggered.
        if (vessel.isExposedVisual() || vessel.isStaggeredVisual()) {
            exposedLeak(vessel);
        }

        awakeningMotes(vessel);
    }

    /**
     * The awakening made visible: motes rising around the vessel, more of them at higher levels.
     */
    private static void awakeningMotes(TheVesselEntity vessel) {
        VesselFightClient.AwakeningInfo casting = VesselFightClient.awakeningOf(vessel);
        // No motes when there is no awakening info or when vessel.m_20145_() is true.
        if (casting == null || vessel.m_20145_()) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Fractional counts are kept on average. Level 3 gives 1.35: one mote always, plus a
        // second on 35% of ticks.
        double motes = casting.level() * AWAKENING_MOTES_PER_LEVEL_PER_TICK;
        int spawnCount = (int) motes;
        if (RANDOM.nextDouble() < motes - Math.floor(motes)) {
            spawnCount++;
        }
        double floor = FloorPlacement.floorBelow(level, vessel.m_20182_());
        // The palette is the single awakening colour.
        int[] palette = {casting.color()};
        for (int i = 0; i < spawnCount; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            double radius = AWAKENING_MOTE_MIN_RADIUS + RANDOM.nextDouble() * AWAKENING_MOTE_RADIUS_SPREAD;
            double rise = AWAKENING_MOTE_MIN_RISE_PER_TICK + RANDOM.nextDouble() * AWAKENING_MOTE_RISE_SPREAD_PER_TICK;
            spawn(vessel.m_20185_() + Math.cos(angle) * radius, floor + AWAKENING_MOTE_START_HEIGHT,
                    vessel.m_20189_() + Math.sin(angle) * radius, floor,
                    0.0, rise, 0.0, 0.0, 1.0, AWAKENING_MOTE_LIFE_TICKS, palette, 1, AWAKENING_MOTE_HIGHEST);
        }
    }

    private static void exposedLeak(TheVesselEntity vessel) {
        // Returns when the roll exceeds 0.7, so drops appear on roughly 70% of ticks.
        if (RANDOM.nextFloat() > EXPOSED_LEAK_CHANCE_PER_TICK) {
            return;
        }

        ClientLevel level = Minecraft.m_91087_().f_91073_;

        if (level == null) {
            return;
        }

        double floor = FloorPlacement.floorBelow(level, vessel.m_20182_());
        // Checked again because vesselTick calls this for either state.
        int[] palette = vessel.isStaggeredVisual() ? ICE : GOLD_BURST;
        int drops = 2;

        for (int i = 0; i < drops; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            double spawnY = floor + EXPOSED_LEAK_HEIGHT;
            // Two drops sit 0.5 from the centre and drift outward along the same angle at 0.02 per
            // tick.
            spawn(vessel.m_20185_() + Math.cos(angle) * 0.5,
                    spawnY,
                    vessel.m_20189_() + Math.sin(angle) * 0.5,
                    floor,
                    Math.cos(angle) * 0.02, 0.0, Math.sin(angle) * 0.02,
                    0.01, 0.95, 18, palette, 1,
                    1.0);
        }
    }

    /** Sand grains drawn inward toward a pull's centre. */
    static void pullSand(VesselFightClient.Pull pull) {
        double floor = VesselFightClient.floorY();
        // Scaled per call, so the number of grains follows the player's particle setting each
        // tick.
        int grains = GreedDripParticle.scaleForParticleSetting(PULL_SAND_PER_TICK);
        for (int i = 0; i < grains; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // Start distance runs from 2 to the pull's radius. When the radius is 2 or less, the
            // max clamps the spread to 0 and every grain starts exactly 2 out.
            double distance = 2.0 + RANDOM.nextDouble() * Math.max(0.0, pull.radius() - 2.0);
            double startX = pull.x() + Math.cos(angle) * distance;
            double startZ = pull.z() + Math.sin(angle) * distance;
            // Velocity is 2.5% of the offset to the centre, so farther grains move faster. A grain
            // 6 blocks out starts at 0.15 per tick.
            spawn(startX, floor + FLOOR_LIFT, startZ, floor,
                    (pull.x() - startX) * 0.025, 0.0, (pull.z() - startZ) * 0.025,
                    0.0, 1.0, 30, SAND, 1, 0.6);
        }
    }

    /** Particles rising from a disc on the floor. */
    private static void column(double x, double floor, double z, float radius, int[] palette) {
        int pixels = GreedDripParticle.scaleForParticleSetting(60);
        for (int i = 0; i < pixels; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // The square root of a uniform draw spreads points evenly over the disc's area rather
            // than bunching them at the centre.
            double distance = radius * Math.sqrt(RANDOM.nextDouble());
            spawn(x + Math.cos(angle) * distance, floor + FLOOR_LIFT,
                    z + Math.sin(angle) * distance, floor,
                    0.0, 0.08 + RANDOM.nextDouble() * 0.05, 0.0,
                    0.0, 1.0, 16, palette, 1, 0.9);
        }
    }

    /** The blade: a row of gold pixels along its direction, moving forward. */
    private static void blade(double x, double floor, double z, float angle, float length) {
        double dirX = FloorShape.forwardX(angle);
        double dirZ = FloorShape.forwardZ(angle);
        int segments = 18;
        for (int i = 0; i < segments; i++) {
            // Dividing by segments - 1 puts the first pixel at the origin and the last at the full
            // length.
            double along = (double) i / (segments - 1) * length;
            double startX = x + dirX * along;
            double startZ = z + dirZ * along;
            spawn(startX, floor + 0.5, startZ, floor,
                    dirX * 0.3, 0.0, dirZ * 0.3,
                    0.0, 0.9, 6 + Math.round(i * 0.4f), i % 3 == 0 ? new int[]{0xFFF3A1} : new int[]{0xF2C94C}, 2, 0.7);
        }
    }

    private static void staggerRing(double x, double floor, double z) {
        int rays = GreedDripParticle.scaleForParticleSetting(90);
        for (int i = 0; i < rays; i++) {
            // Angles are evenly spaced rather than random, giving a regular ring of radius 1.4
            // pushed outward at 0.18.
            double angle = (double) i / rays * Math.PI * 2.0;
            spawn(x + Math.cos(angle) * 1.4, floor + 0.06, z + Math.sin(angle) * 1.4, floor,
                    Math.cos(angle) * 0.18, 0.0, Math.sin(angle) * 0.18,
                    0.0, 0.86, 18, ICE, 1, 0.6);
        }
    }

    /** Coin pixels flying from the source toward the target, one after another. */
    private static void drain(double fromX, double fromY, double fromZ, double toX, double toZ) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;

        if (level == null) {
            return;
        }

        double floor = VesselFightClient.floorY();
        int coins = 3;
        int travelTicks = 12;

        for (int i = 0; i < coins; i++) {
            double startHeight = fromY;
            // Every coin aims at the same peak, 2.2 above the floor, whatever its start height.
            double peakHeight = floor + 2.2;
            // Offsets are divided by travelTicks, so each coin covers the horizontal distance in
            // 12 ticks. The delay of i × 3 releases the coins at 0, 3 and 6 ticks.
            DelayedPixelParticle coin = new DelayedPixelParticle(
                    level, fromX, startHeight, fromZ,
                    (toX - fromX) / travelTicks,
                    (peakHeight - startHeight) / travelTicks,
                    (toZ - fromZ) / travelTicks,
                    1.0, i * 3.0f, travelTicks,
                    HOARD_GOLD, RANDOM
            ).withPixels(2).withHold(0.8f);
            add(coin);
        }
    }

    private static void burst(double x, double floor, double z, int count, int[] palette,
                              double radius, double spread, double lift,
                              int lifeTicks, int pixelsPerParticle) {
        // Lifts the spawn height by FLOOR_LIFT; burstAt callers instead pass an explicit height.
        burstAt(x, floor + FLOOR_LIFT, z, floor, count, palette, radius, spread,
                lift, lifeTicks, pixelsPerParticle);
    }

    static void impactBurst(FloorShape shape, float strength, boolean echo) {
        // Uses the current phase colour and floor from VesselFightClient.
        impactBurst(shape, strength, echo, VesselFightClient.phaseColor(), VesselFightClient.floorY());
    }

    private static void impactBurst(FloorShape shape, float strength, boolean echo, int tint, double floor) {
        VesselFightClient.FightInfo info = VesselFightClient.info();

        // A null info does not suppress the burst; only a visual setting whose burst() is false
        // does.
        if (info != null && !info.visual().burst()) {
            return;
        }

        // Echo takes priority over the tint. Otherwise the exact hoard gold tint uses GOLD_BURST,
        // and any other tint becomes tint, white and pale gold.
        int[] palette = echo ? ECHO_LIME : tint == HOARD_PHASE_GOLD ? GOLD_BURST : new int[]{tint, 0xFFFFFF, 0xFFF3A1};
        floorImpactBurst(shape, strength, palette, floor);
    }

    /**
     * Fills the shape with pixels rising off the floor, budgeted by its area and capped.
     */
    public static void floorImpactBurst(FloorShape shape, float fraction, int[] palette, double floor) {
        // The cap is applied before the particle-setting scaling. An area of 28 at fraction 0.5
        // gives round(30.8) = 31, which is then scaled.
        int budget = GreedDripParticle.scaleForParticleSetting(
                Math.min(MAX_IMPACT_PIXELS, (int) Math.round(shape.area() * IMPACT_PIXELS_PER_BLOCK * fraction)));
        // Random points come from a square around the centre: half-width is the length for lines
        // and the radius for other shapes. Points outside the shape are rejected.
        double extent = shape.kind() == FloorShape.Kind.LINE ? shape.length() : shape.radius();

        for (int i = 0; i < budget; i++) {
            // The fallback when all six tries miss: the pixel spawns at the shape's centre.
            double x = shape.x();
            double z = shape.z();

            for (int retry = 0; retry < IMPACT_PLACEMENT_TRIES; retry++) {
                double tryX = shape.x() + (RANDOM.nextDouble() * 2.0 - 1.0) * extent;
                double tryZ = shape.z() + (RANDOM.nextDouble() * 2.0 - 1.0) * extent;

                if (shape.contains(tryX, tryZ)) {
                    x = tryX;
                    z = tryZ;
                    break;
                }
            }

            spawn(x, floor + FLOOR_LIFT, z, floor,
                    (RANDOM.nextDouble() - 0.5) * 0.02,
                    0.03 + RANDOM.nextDouble() * 0.06,
                    (RANDOM.nextDouble() - 0.5) * 0.02,
                    0.005, DEFAULT_DRAG, 10 + RANDOM.nextInt(10),
                    palette, 1, HIP_HEIGHT);
        }
    }

    private static void burstAt(double x, double y, double z, double floor, int count, int[] palette,
                                double radius, double spread, double lift,
                                int lifeTicks, int pixelsPerParticle) {
        // Scaling happens here, so callers pass unscaled counts.
        count = GreedDripParticle.scaleForParticleSetting(count);

        for (int i = 0; i < count; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            double distance = radius * Math.sqrt(RANDOM.nextDouble());
            spawn(x + Math.cos(angle) * distance, y, z + Math.sin(angle) * distance,
                    floor,
                    Math.cos(angle) * spread, lift * (0.4 + RANDOM.nextDouble()), Math.sin(angle) * spread,
                    0.006, 0.92, Math.max(1, (int) Math.round(lifeTicks * (0.7 + RANDOM.nextDouble() * 0.6))),
                    palette, pixelsPerParticle, Math.max(0.6, y - floor + 0.1));
        }
    }

    private static void spawn(double x, double y, double z, double floor, double vx, double vy, double vz,
                              double gravity, double drag, int lifeTicks, int[] pixels,
                              int pixelUnit, double highestAboveFloor) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;

        if (level == null) {
            return;
        }

        // Delay is 0 for every particle made here. Height bounds run from just above the floor up
        // to floor + highestAboveFloor.
        DelayedPixelParticle pixel = new DelayedPixelParticle(level, x, y, z, vx, vy, vz, drag, 0.0f, lifeTicks, pixels, RANDOM)
                .withGravity(gravity)
                .betweenHeights(floor + 0.03, floor + highestAboveFloor)
                .withPixels(pixelUnit);

        add(pixel);
    }

    /** Registers a fully built particle. */
    private static void add(Particle particle) {
        Minecraft.m_91087_().f_91061_.m_107344_(particle);
    }
}
