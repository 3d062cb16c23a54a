/*
 * Tracks a floor beam in two dimensions: its centre, the centre one tick earlier for
 * interpolation, a heading, a radius, a roaming target with a tick timeout, a last-seen point and
 * an optional locked player. A caller is expected to ask needsNewTarget, choose a point with
 * roamTo, then call move once per tick; sawAt, releaseLock and the factory all force the timeout
 * so the next needsNewTarget call returns true. Movement turns the heading by a bounded amount,
 * steps no farther than the goal and clamps the centre into a square room. All state, including
 * the lock, round-trips through NBT so a reloaded beam continues where it stopped.
 */
package selnenor.vault.core.vault.challenge.temple;

import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorSurface;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

/**
 * The beam on the floor: where it stands, where it is going, and who it is after.
 */
public final class TempleSpotlight {

    /**
     * Sentinel for lockedEntityId when no player is locked; also the value readNbt uses when the
     * tag is absent.
     */
    public static final int NO_ENTITY = -1;

    /** How close to its target still counts as having reached it. */
    private static final double TARGET_REACHED_BLOCKS = 1.5;

    /** Ticks spent heading for one target before a new one is picked. */
    private static final int TARGET_TIMEOUT_TICKS = 120;

    /** How far below the hall floor the surface search reaches. */
    private static final double SURFACE_SEARCH_BELOW_FLOOR = 2D;

    /** Tolerance for standing on top of the surface found. */
    private static final double STANDING_ON_SURFACE_EPSILON = 0.05D;

    private double x;
    private double z;
    private double previousX;
    private double previousZ;
    /**
     * Radians, measured the way Math.atan2 reports angles from the x axis toward z; changed only
     * by move.
     */
    private double heading;
    private float radius;

    private double targetX;
    private double targetZ;
    /**
     * Counts move calls since the last roamTo; any value at or above the timeout means the target
     * has expired.
     */
    private int ticksOnTarget;

    /** Where the spotlight last saw what it was after. */
    private double lastSeenX;
    private double lastSeenZ;

    /** The locked player and their entity id; null and {@link #NO_ENTITY} while searching. */
    @Nullable
    private UUID lockedPlayer;
    /**
     * Kept alongside lockedPlayer so a caller can find the entity by id; lockOn sets both and
     * releaseLock resets both.
     */
    private int lockedEntityId = NO_ENTITY;

    private TempleSpotlight() {
    }

    /**
     * Creates a spotlight at rest at the given position.
     */
    public static TempleSpotlight startingAt(double x, double z, double heading, float radius) {
        final TempleSpotlight spotlight = new TempleSpotlight();
        spotlight.x = x;
        spotlight.z = z;
        spotlight.previousX = x;
        spotlight.previousZ = z;
        spotlight.heading = heading;
        spotlight.radius = radius;
        spotlight.targetX = x;
        spotlight.targetZ = z;
        // Start timed out so a first target is picked straight away.
        spotlight.ticksOnTarget = TARGET_TIMEOUT_TICKS;
        return spotlight;
    }

    /**
     * Whether no surface lies between the beam's ceiling and these feet, read from the
     * world.
     */
    public static boolean isUnderOpenLight(final BlockGetter level, final Vec3 feet,
                                           final double ceilingY, final double hallFloorY) {
        // The search runs from ceilingY down to two blocks below the hall floor at the feet's x
        // and z, so surfaces slightly under the floor are still found.
        final double ceiling = FloorSurface.topSurfaceBelow(level, feet.f_82479_, ceilingY,
                hallFloorY - SURFACE_SEARCH_BELOW_FLOOR, feet.f_82481_);
        // NaN means no surface at all, which counts as open; otherwise open only when the highest
        // surface is the one underfoot, so feet at 64.0 over a surface at 64.0 are lit while a
        // slab found at 67 shades them.
        return Double.isNaN(ceiling) || ceiling <= feet.f_82480_ + STANDING_ON_SURFACE_EPSILON;
    }

    /** Whether this position is under the beam. */
    public boolean reaches(final double px, final double pz) {
        // A partial tick of 1 gives the current centre rather than an interpolated one, so server
        // checks use this tick's position.
        return this.shape(1F).contains(px, pz);
    }

    /** The area the beam covers on the floor. */
    public FloorShape shape(final float partialTicks) {
        return FloorShape.circle(this.xAt(partialTicks), this.zAt(partialTicks), this.radius);
    }

    public double xAt(final float partialTicks) {
        // Interpolated between the last two ticks for smooth rendering.
        return Mth.m_14139_(partialTicks, this.previousX, this.x);
    }

    public double zAt(final float partialTicks) {
        return Mth.m_14139_(partialTicks, this.previousZ, this.z);
    }

    public float getRadius() {
        return this.radius;
    }

    public boolean needsNewTarget() {
        if (this.ticksOnTarget >= TARGET_TIMEOUT_TICKS) {
            return true;
        }
        final double dx = this.targetX - this.x;
        final double dz = this.targetZ - this.z;
        // Squared distances avoid a square root: a target 1 block away in x and 1 in z gives 2,
        // which is within 1.5 squared, 2.25, and so counts as reached.
        return dx * dx + dz * dz <= TARGET_REACHED_BLOCKS * TARGET_REACHED_BLOCKS;
    }

    /** Horizontal distance from the beam's centre to the given point. */
    public double distanceTo(final double x, final double z) {
        return Math.sqrt((x - this.x) * (x - this.x) + (z - this.z) * (z - this.z));
    }

    /**
     * Resets the timeout so the new target gets the full 120 ticks before needsNewTarget reports
     * it expired.
     */
    public void roamTo(final double targetX, final double targetZ) {
        this.targetX = targetX;
        this.targetZ = targetZ;
        this.ticksOnTarget = 0;
    }

    /**
     * Turns it toward where it is headed and moves it there, no faster than it can go.
     *
     * @return whether it was clamped at the edge of the room
     */
    public boolean move(final double towardX, final double towardZ, final double speed,
                        final double turnRate, final double centreX, final double centreZ, final double roomHalf) {
        // The old centre is saved before moving so xAt and zAt interpolate across exactly this
        // tick.
        this.previousX = this.x;
        this.previousZ = this.z;
        this.ticksOnTarget++;

        // Steer toward the goal, turning at most turnRate radians per tick.
        final double wanted = Math.atan2(towardZ - this.z, towardX - this.x);
        // The heading difference is passed through Mth.m_14175_ in degrees and then clamped: with
        // turnRate 0.1 radians, any larger turn is cut to about 5.73 degrees this tick.
        final double turn = Mth.m_14175_(Math.toDegrees(wanted - this.heading));
        final double maxTurn = Math.toDegrees(turnRate);
        this.heading += Math.toRadians(Mth.m_14008_(turn, -maxTurn, maxTurn));

        final double distance = Math.sqrt((towardX - this.x) * (towardX - this.x)
                + (towardZ - this.z) * (towardZ - this.z));
        // Stepping the smaller of speed and remaining distance keeps the beam from overshooting a
        // goal it is already facing.
        final double step = Math.min(speed, distance);

        final double nextX = this.x + Math.cos(this.heading) * step;
        final double nextZ = this.z + Math.sin(this.heading) * step;
        // The room is a square of half-width roomHalf around the centre; each axis is clamped on
        // its own and the heading is left unchanged.
        this.x = Mth.m_14008_(nextX, centreX - roomHalf, centreX + roomHalf);
        this.z = Mth.m_14008_(nextZ, centreZ - roomHalf, centreZ + roomHalf);
        // Exact comparison works because a coordinate only differs from nextX or nextZ when the
        // clamp moved it.
        return this.x != nextX || this.z != nextZ;
    }

    /**
     * Moves it straight to a point, clamped to the room, without interpolating.
     */
    public void snapTo(final double x, final double z, final double centreX, final double centreZ,
                       final double roomHalf) {
        this.x = Mth.m_14008_(x, centreX - roomHalf, centreX + roomHalf);
        this.z = Mth.m_14008_(z, centreZ - roomHalf, centreZ + roomHalf);
        // Previous equals current afterwards, so rendering shows the jump at once instead of
        // sliding across the room.
        this.previousX = this.x;
        this.previousZ = this.z;
        // The unclamped point is recorded as last seen, so the remembered spot can lie outside the
        // room even though the beam does not.
        this.sawAt(x, z);
    }

    /**
     * Remembers where its quarry was seen and marks the current target as expired.
     */
    public void sawAt(final double x, final double z) {
        this.lastSeenX = x;
        this.lastSeenZ = z;
        // Forcing the timeout makes the next needsNewTarget true, letting the caller retarget
        // toward the fresh sighting.
        this.ticksOnTarget = TARGET_TIMEOUT_TICKS;
    }

    public double getLastSeenX() {
        return this.lastSeenX;
    }

    public double getLastSeenZ() {
        return this.lastSeenZ;
    }

    public double getTargetX() {
        return this.targetX;
    }

    public double getTargetZ() {
        return this.targetZ;
    }

    /** Moves the radius toward the wanted one by at most perTick. */
    public void growToward(final float wantedRadius, final float perTick) {
        // Moves by at most perTick and never past the wanted value: from 3 toward 5 at 0.5 per
        // tick gives 3.5, and from 5.2 toward 5 gives 5.
        this.radius = this.radius < wantedRadius
                ? Math.min(wantedRadius, this.radius + perTick)
                : Math.max(wantedRadius, this.radius - perTick);
    }

    public boolean isLocked() {
        return this.lockedPlayer != null;
    }

    @Nullable
    public UUID getLockedPlayer() {
        return this.lockedPlayer;
    }

    public int getLockedEntityId() {
        return this.lockedEntityId;
    }

    /**
     * Locking leaves the roaming target and its timeout as they are; only releaseLock forces a new
     * target.
     */
    public void lockOn(final UUID player, final int entityId) {
        this.lockedPlayer = player;
        this.lockedEntityId = entityId;
    }

    public void releaseLock() {
        this.lockedPlayer = null;
        this.lockedEntityId = NO_ENTITY;
        // Pick a new target right away.
        this.ticksOnTarget = TARGET_TIMEOUT_TICKS;
    }

    public CompoundTag writeNbt() {
        final CompoundTag nbt = new CompoundTag();
        nbt.m_128347_("x", this.x);
        nbt.m_128347_("z", this.z);
        nbt.m_128347_("previousX", this.previousX);
        nbt.m_128347_("previousZ", this.previousZ);
        nbt.m_128347_("heading", this.heading);
        nbt.m_128350_("radius", this.radius);
        nbt.m_128347_("targetX", this.targetX);
        nbt.m_128347_("targetZ", this.targetZ);
        nbt.m_128405_("ticksOnTarget", this.ticksOnTarget);
        nbt.m_128347_("lastSeenX", this.lastSeenX);
        nbt.m_128347_("lastSeenZ", this.lastSeenZ);
        // Omitted while unlocked, which readNbt turns back into a null player.
        if (this.lockedPlayer != null) {
            nbt.m_128362_("lockedPlayer", this.lockedPlayer);
        }
        nbt.m_128405_("lockedEntityId", this.lockedEntityId);
        return nbt;
    }

    public static TempleSpotlight readNbt(final CompoundTag nbt) {
        final TempleSpotlight spotlight = new TempleSpotlight();
        spotlight.x = nbt.m_128459_("x");
        spotlight.z = nbt.m_128459_("z");
        spotlight.previousX = nbt.m_128459_("previousX");
        spotlight.previousZ = nbt.m_128459_("previousZ");
        spotlight.heading = nbt.m_128459_("heading");
        spotlight.radius = nbt.m_128457_("radius");
        spotlight.targetX = nbt.m_128459_("targetX");
        spotlight.targetZ = nbt.m_128459_("targetZ");
        spotlight.ticksOnTarget = nbt.m_128451_("ticksOnTarget");
        spotlight.lastSeenX = nbt.m_128459_("lastSeenX");
        spotlight.lastSeenZ = nbt.m_128459_("lastSeenZ");
        spotlight.lockedPlayer = nbt.m_128403_("lockedPlayer") ? nbt.m_128342_("lockedPlayer") : null;
        // A missing id tag restores the sentinel rather than 0, keeping an unlocked beam
        // consistent with NO_ENTITY.
        spotlight.lockedEntityId = nbt.m_128441_("lockedEntityId") ? nbt.m_128451_("lockedEntityId") : NO_ENTITY;
        return spotlight;
    }
}
