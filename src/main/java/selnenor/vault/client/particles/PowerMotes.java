/*
 * Spawns the client-side motes shared by the power particles. Each static method builds
 * DelayedPixelParticle instances from the caller's RandomSource and colour palette, except stream,
 * which creates absorbing particles. rise anchors a climbing, spiralling mote to the floor, and
 * rideCable lays flat riders and gravity-bound sparks along the horizontal line between two
 * points. beacon fires motes straight up, and stream pours tinted motes that chase a supplied
 * target. The class keeps no mutable state, so each call depends only on its arguments, the
 * constants below and the random draws.
 */
package selnenor.vault.client.particles;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModParticles;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared mote motions for the power particles: rising columns, riders along a cable, beacon motes
 * and streams that chase a target.
 */
@OnlyIn(Dist.CLIENT)
public final class PowerMotes {

    /**
     * One full revolution in radians, so a uniform draw in [0, 1) times this gives a uniform angle
     * around the centre.
     */
    private static final double FULL_TURN = 2 * Math.PI;

    /** Total sideways width a cable rider may sit across the cable's line, in blocks. */
    private static final double CABLE_RIDER_SPREAD = 0.10;

    /** How high above the cable a rider lies flat, in blocks. */
    private static final float CABLE_RIDER_HEIGHT = 0.03f;

    /** The hold share given to cable riders. */
    private static final float CABLE_RIDER_HOLD = 0.7f;

    /** How far above a cable its sparks start, in blocks. */
    private static final double CABLE_SPARK_LIFT = 0.04;

    /** Total sideways speed range of a cable spark, in blocks per tick. */
    private static final double CABLE_SPARK_SIDEWAYS = 0.05;

    /** The lowest upward speed a cable spark starts with, in blocks per tick. */
    private static final double CABLE_SPARK_LOWEST_RISE = 0.06;

    /** The most extra upward speed a cable spark may get on top of that, in blocks per tick. */
    private static final double CABLE_SPARK_EXTRA_RISE = 0.06;

    /**
     * The per-tick speed factor for cable sparks. It fills the constructor slot where every other
     * mote here passes 1, so sparks lose 6% of their speed each tick.
     */
    private static final double CABLE_SPARK_DRAG = 0.94;

    /** The gravity applied to every cable spark, in blocks per tick squared. */
    private static final double CABLE_SPARK_GRAVITY = 0.012;

    /** How few ticks the shortest-lived cable spark lives. */
    private static final int CABLE_SPARK_SHORTEST_TICKS = 8;

    /** How many more ticks the longest-lived cable spark may live on top of that. */
    private static final int CABLE_SPARK_EXTRA_TICKS = 6;

    /** How far a beacon mote may start from the centre, in blocks either way. */
    private static final double BEACON_SPREAD = 0.08;

    /** The lowest upward speed of a beacon mote, in blocks per tick. */
    private static final double BEACON_SLOWEST_RISE = 0.55;

    /** The most extra upward speed a beacon mote may get on top of that, in blocks per tick. */
    private static final double BEACON_EXTRA_RISE = 0.2;

    /** How few ticks the shortest-lived beacon mote lives. */
    private static final int BEACON_SHORTEST_TICKS = 16;

    /** How many more ticks the longest-lived beacon mote may live on top of that. */
    private static final int BEACON_EXTRA_TICKS = 8;

    /** The hold share given to beacon motes. */
    private static final float BEACON_HOLD = 0.6f;

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private PowerMotes() {
    }

    /**
     * The shape of one mote in {@link #rise}: where it starts, how fast it climbs, how it drifts
     * inward and around, how long it lives and how it fades.
     */
    public record Rise(double radius, double risePerTick, double inwardShare, double orbitPerTick,
                       int lifeTicks, float fadeIn, float hold) {
    }

    /**
     * Spawns one mote on the floor at a random point of the given radius around the centre and lets
     * it rise toward {@code topY}, drifting inward and orbiting as it climbs.
     */
    public static void rise(ClientLevel level, double x, double baseY, double z, double topY, Rise rise,
                            int[] colors, RandomSource random) {
        // The mote starts on the rim of the circle, not inside it. With radius 2 and an angle of
        // π/2 it starts at (x, z + 2).
        var angle = random.nextDouble() * FULL_TURN;
        var originX = x + Math.cos(angle) * rise.radius();
        var originZ = z + Math.sin(angle) * rise.radius();
        // The floor is searched near baseY at the chosen rim point, so each mote sits on whatever
        // ground lies under its own point.
        var groundY = FloorPlacement.floorNear(level, originX, baseY, originZ);
        if (Double.isNaN(groundY)) {
            return; // no ground near by: drop the point rather than pin it to a guessed y
        }
        // The horizontal velocity has two parts: a radial part pointing back at the centre, sized
        // as a share of the climb speed, and a tangential part from orbitPerTick. At angle 0 with
        // inward 0.05 and orbit 0.02, the velocity is (-0.05, 0.02), so the mote heads toward the
        // centre while it turns.
        var inward = rise.risePerTick() * rise.inwardShare();
        var velocityX = -Math.cos(angle) * inward - Math.sin(angle) * rise.orbitPerTick();
        var velocityZ = -Math.sin(angle) * inward + Math.cos(angle) * rise.orbitPerTick();
        // Lifetimes vary by a factor in [0.8, 1.2). A base of 20 ticks becomes 16 to 24 after
        // rounding.
        var lifeTicks = (int) Math.round(rise.lifeTicks() * (0.8 + random.nextDouble() * 0.4));
        // With no wait, the mote shows on its first tick.
        var waitTicks = 0.0f;
        // The mote starts 0.03 above the found floor, and betweenHeights confines it to the span
        // from that floor up to topY. addOnFloor receives the floor point separately from the
        // particle.
        NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, originX, groundY + 0.03, originZ,
                velocityX, rise.risePerTick(), velocityZ, 1, waitTicks, lifeTicks, colors, random)
                .withFadeIn(rise.fadeIn())
                .withHold(rise.hold())
                .betweenHeights(groundY, topY), originX, groundY, originZ, random);
    }

    /**
     * Sends riders along a cable and throws sparks off it. Each rider starts at a random point along
     * the line, lies flat and lives just long enough to reach the cable's end.
     */
    public static void rideCable(ClientLevel level, Vec3 from, Vec3 to, double speedPerTick, int riders, int sparks,
                                 int[] colors, RandomSource random) {
        // Only the horizontal distance counts. Every rider and spark uses from's height, so any
        // height difference between the ends is ignored.
        var deltaX = to.f_82479_ - from.f_82479_;
        var deltaZ = to.f_82481_ - from.f_82481_;
        var length = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        // The check also prevents dividing by a near-zero length for the direction below and
        // dividing by a zero or negative speed for the lifetimes.
        if (length < 0.1 || speedPerTick <= 0) {
            return; // no cable to ride (endpoints on top of one another, or no speed)
        }
        // A unit direction in the horizontal plane. (-directionZ, directionX) is the perpendicular
        // used for the sideways wobble.
        var directionX = deltaX / length;
        var directionZ = deltaZ / length;
        for (var i = 0; i < riders; i++) {
            // Each rider starts anywhere along the cable, with a sideways offset in [-0.05, 0.05)
            // across the line.
            var offset = random.nextDouble() * length;
            var wobble = (random.nextDouble() - 0.5) * CABLE_RIDER_SPREAD;
            // The lifetime is the remaining distance divided by speed, floored at 1. For a length
            // of 10, an offset of 4 and a speed of 0.5, the rider lives 12 ticks and ends at the
            // cable's far end.
            var ticks = Math.max(1, (int) Math.round((length - offset) / speedPerTick));
            // The rider's position is from + direction × offset + perpendicular × wobble, and its
            // velocity runs straight along the cable.
            Minecraft.m_91087_().f_91061_.m_107344_(new DelayedPixelParticle(level,
                    from.f_82479_ + directionX * offset - directionZ * wobble, from.f_82480_,
                    from.f_82481_ + directionZ * offset + directionX * wobble,
                    directionX * speedPerTick, 0, directionZ * speedPerTick, 1, 0, ticks, colors, random)
                    .lyingFlat(CABLE_RIDER_HEIGHT)
                    .withHold(CABLE_RIDER_HOLD));
        }
        // Sparks hop up off random points of the cable and fall back under gravity.
        for (var i = 0; i < sparks; i++) {
            // Sparks sit on the centre line with no wobble.
            var offset = random.nextDouble() * length;
            // Lifetimes run from 8 to 14 ticks, inclusive, because nextInt's bound is exclusive.
            var ticks = CABLE_SPARK_SHORTEST_TICKS + random.nextInt(CABLE_SPARK_EXTRA_TICKS + 1);
            // Each spark starts 0.04 above the cable with a sideways speed in [-0.025, 0.025) on
            // both axes and a rise of 0.06 to 0.12. Gravity then brings it back down.
            Minecraft.m_91087_().f_91061_.m_107344_(new DelayedPixelParticle(level,
                    from.f_82479_ + directionX * offset, from.f_82480_ + CABLE_SPARK_LIFT,
                    from.f_82481_ + directionZ * offset,
                    (random.nextDouble() - 0.5) * CABLE_SPARK_SIDEWAYS,
                    CABLE_SPARK_LOWEST_RISE + random.nextDouble() * CABLE_SPARK_EXTRA_RISE,
                    (random.nextDouble() - 0.5) * CABLE_SPARK_SIDEWAYS,
                    CABLE_SPARK_DRAG, 0, ticks, colors, random).withGravity(CABLE_SPARK_GRAVITY));
        }
    }

    /**
     * Motes shooting straight up from a point, slightly scattered around it.
     */
    public static void beacon(ClientLevel level, double x, double baseY, double z, int pixels,
                              int[] colors, RandomSource random) {
        // The motes are independent, so pixels of zero or less spawns nothing.
        for (var i = 0; i < pixels; i++) {
            // Lifetimes run from 16 to 24 ticks, inclusive.
            var ticks = BEACON_SHORTEST_TICKS + random.nextInt(BEACON_EXTRA_TICKS + 1);
            // Each start point falls in a square of ±0.08 blocks around the centre.
            var offsetX = (random.nextDouble() - 0.5) * 2 * BEACON_SPREAD;
            var offsetZ = (random.nextDouble() - 0.5) * 2 * BEACON_SPREAD;
            // The rise runs from 0.55 to 0.75 blocks per tick. A 16-tick mote rising at 0.55
            // travels about 8.8 blocks if nothing slows it.
            var rise = BEACON_SLOWEST_RISE + random.nextDouble() * BEACON_EXTRA_RISE;
            // With zero sideways velocity, each mote climbs straight up from its scattered start.
            Minecraft.m_91087_().f_91061_.m_107344_(new DelayedPixelParticle(level, x + offsetX, baseY, z + offsetZ,
                    0, rise, 0, 1, 0, ticks, colors, random)
                    .withHold(BEACON_HOLD));
        }
    }

    /**
     * Pours tinted absorbing motes out around a point; each one chases the given target.
     */
    public static void stream(Vec3 from, Supplier<Vec3> target, int pixels, double spread, int rgb, RandomSource random) {
        // The colour is unpacked as 0xRRGGBB into 0–1 channels, and any bits above the low 24 are
        // ignored. For example, 0xFF8000 gives 1.0, about 0.50 and 0.0.
        var red = ((rgb >>> 16) & 0xFF) / 255f;
        var green = ((rgb >>> 8) & 0xFF) / 255f;
        var blue = (rgb & 0xFF) / 255f;
        for (var i = 0; i < pixels; i++) {
            // Start points fill a cube of side spread centred on from. The first velocity is ±0.05
            // sideways and 0.05 to 0.2 upward.
            var particle = Minecraft.m_91087_().f_91061_.m_107370_(
                    ModParticles.ABSORBING.get(),
                    from.f_82479_ + (random.nextDouble() - 0.5) * spread,
                    from.f_82480_ + (random.nextDouble() - 0.5) * spread,
                    from.f_82481_ + (random.nextDouble() - 0.5) * spread,
                    (random.nextDouble() - 0.5) * 0.1, random.nextDouble() * 0.15 + 0.05,
                    (random.nextDouble() - 0.5) * 0.1);
            // Only an AbsorbingParticle gets the target and the tint. A null or any other result
            // fails the instanceof test and is left as it is.
            if (particle instanceof AbsorbingParticle absorbing) {
                absorbing.setTarget(target);
                absorbing.m_107253_(red, green, blue);
            }
        }
    }
}
