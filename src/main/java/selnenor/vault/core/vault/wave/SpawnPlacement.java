/*
 * Chooses world positions for mobs from a wave spawner. place tries three sources in order:
 * hand-placed SpawnSpots resolved through the spawner transform and egg placement, then positions
 * found before, then a ring search around the spawner. The ring searches test each column with
 * standingIn, which scans downward for a sturdy floor where the mob's box is free. ringSpot,
 * cuboidSpot and floorSpotAround are separate pickers that roll their own positions. The class
 * shares only constants and the precomputed column table. All randomness comes from a passed
 * RandomSource or from the level's random.
 */
package selnenor.vault.core.vault.wave;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.storage.BlockCuboid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Picks where pending mobs stand in the world - finds free ground and settles the mobs onto it.
 * Owns no persistent state; every call takes the level and its rolls as arguments.
 */
public final class SpawnPlacement {

    private SpawnPlacement() {
    }

    /** The widest ring any {@link Search} can reach, in columns. */
    public static final int MAX_SEARCH_RADIUS = 12;

    /** Valid columns gathered before choosing one of them at random. */
    private static final int FITS_TO_CHOOSE_FROM = 6;

    /** Random columns {@link #searchSpread} tries for a free spot. */
    private static final int SPREAD_TRIES = 24;

    /** Random positions {@link #ringSpot} tries for one free of collisions. */
    private static final int RING_SPOT_TRIES = 20;

    /** Random columns {@link #cuboidSpot} tries inside its area. */
    private static final int CUBOID_SPOT_TRIES = 40;

    /** Direction attempts {@link #floorSpotAround} makes to stand a mob near a point. */
    private static final int FLOOR_SPOT_ATTEMPTS = 32;

    /** Blocks above or below the probe point {@link #floorSpotAround} tries for floor. */
    private static final int FLOOR_SPOT_VERTICAL_RANGE = 3;

    /** Searches skip columns horizontally closer than this to any player. */
    private static final double MIN_PLAYER_DISTANCE = 2.5;

    /**
     * The allowed columns {@code (dx, dz)} sorted by horizontal distance from the spawner, built
     * once for the widest ring we ever search ({@link #MAX_SEARCH_RADIUS}). Narrower searches take
     * a prefix of it: {@link #searchNear} walks it and stops at its radius.
     */
    private static final int[][] COLUMNS_BY_DISTANCE = SpawnPlacement.columnsByDistance();

    /**
     * Where a mob's egg would stand: on top of the face, the spot, or the space the face points into.
     *
     * @see net.minecraft.world.item.SpawnEggItem
     */
    public static Vec3 eggPosition(LevelReader level, Entity entity, BlockPos spotPos, Direction side) {
        // When the spot's collision shape is empty, the mob is created inside the spot itself.
        // Otherwise it is created in the neighbouring block that side points to.
        boolean spotIsEmpty = level.m_8055_(spotPos).m_60812_(level, spotPos).m_83281_();
        BlockPos createAt = spotIsEmpty ? spotPos : spotPos.m_142300_(side);
        // This is true only when the mob moved into the block above the spot. In that case
        // eggOffsetY also searches one block lower.
        boolean standOnClickedFace = !createAt.equals(spotPos) && side == Direction.UP;
        // This changes the entity's real position as a side effect. It also means the box read on
        // the next line sits centred on createAt and one block up, which eggOffsetY relies on.
        entity.m_6034_(createAt.m_123341_() + 0.5, createAt.m_123342_() + 1, createAt.m_123343_() + 0.5);
        double offsetY = SpawnPlacement.eggOffsetY(level, createAt, standOnClickedFace, entity.m_142469_());
        return new Vec3(createAt.m_123341_() + 0.5, createAt.m_123342_() + offsetY, createAt.m_123343_() + 0.5);
    }

    /**
     * Whether {@code entity}'s box placed at {@code position} collides with nothing.
     */
    public static boolean fits(ServerLevel level, Entity entity, Vec3 position) {
        // boxAt builds the box from the entity's pose dimensions, so the entity's current position
        // plays no part.
        return level.m_45772_(SpawnPlacement.boxAt(entity, position));
    }

    /**
     * Picks a random position within {@code maxSpread} of {@code centre} that is free for
     * {@code entity}, or {@code centre} itself if the picked one isn't. Keeps a stack of mobs from
     * standing in one body.
     */
    public static Vec3 spreadAround(ServerLevel level, Entity entity, Vec3 centre, double maxSpread, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        // The distance is uniform along the radius, not over the area, so picks cluster toward the
        // centre. Y is never changed.
        double spread = random.nextDouble() * maxSpread;
        Vec3 spreadTo = new Vec3(centre.f_82479_ + Math.cos(angle) * spread, centre.f_82480_, centre.f_82481_ + Math.sin(angle) * spread);
        // The fallback returns centre without checking it.
        return level.m_45756_(entity, SpawnPlacement.boxAt(entity, spreadTo)) ? spreadTo : centre;
    }

    /** A chosen position, and whether it came from a hand-placed spawn spot. */
    public record Placed(Vec3 position, boolean handPlaced) {
    }

    /**
     * Finds where a spawning mob goes: first any hand-placed spot whose egg position fits, then a
     * position found earlier that still fits, then the {@link Search ring around the spawner}.
     */
    public static Optional<Placed> place(
        ServerLevel level,
        Entity entity,
        BlockPos centre,
        List<SpawnSpot> spots,
        SpawnerTransform transform,
        List<Vec3> foundEarlier,
        SpawnPlacement.Search search,
        List<? extends Player> players,
        RandomSource random
    ) {
        // Spots are tried in the order weightedOrder returns, and the first spot whose egg
        // position fits wins.
        for (SpawnSpot spot : SpawnPlacement.weightedOrder(spots, random)) {
            // eggPosition moves the entity on each try. If no spot fits, the entity is left at the
            // last spot tried, because the later steps only test boxes and never move it.
            Vec3 position = SpawnPlacement.eggPosition(level, entity, spot.absolutePos(centre, transform), spot.absoluteSide(transform));
            if (SpawnPlacement.fits(level, entity, position)) {
                return Optional.of(new Placed(position, true));
            }
        }
        // shuffled works on a copy, so the caller's list keeps its order. A position reused from
        // here is marked as not hand-placed.
        for (Vec3 earlier : SpawnPlacement.shuffled(foundEarlier, random)) {
            if (SpawnPlacement.fits(level, entity, earlier)) {
                return Optional.of(new Placed(earlier, false));
            }
        }
        // This yields an empty Optional when the ring search also finds nothing.
        return SpawnPlacement.searchNear(level, entity, centre, search, players, random).map(position -> new Placed(position, false));
    }

    /**
     * A search for a free spot for a mob standing in the world.
     *
     * @param minRadius columns closer to the spawner are skipped
     * @param radius how far out the search reaches
     * @param above blocks above the spawner a spot may stand at
     * @param below blocks under the spawner a spot may stand at
     * @param bounds if set, columns outside it are skipped
     */
    public record Search(int minRadius, int radius, int above, int below, @Nullable BoundingBox bounds) {

        public Search {
            // Example: Search(2, 6, 3, 3, null) is accepted. Search(7, 6, 0, 0, null) throws
            // because minRadius exceeds radius, and radius 13 throws because it exceeds the table.
            if (radius < 0 || radius > MAX_SEARCH_RADIUS) {
                throw new IllegalArgumentException("Spawn search radius must be 0-" + MAX_SEARCH_RADIUS + ", got " + radius);
            }
            if (minRadius < 0 || minRadius > radius) {
                throw new IllegalArgumentException("Spawn search min radius must be 0-" + radius + ", got " + minRadius);
            }
            if (above < 0 || below < 0) {
                throw new IllegalArgumentException("Spawn search heights must not be negative");
            }
        }
    }

    /**
     * Walks the columns of the ring {@link Search} describes, nearest first, gathers up to
     * {@link #FITS_TO_CHOOSE_FROM} standing spots and picks one of them at random.
     */
    public static Optional<Vec3> searchNear(
        ServerLevel level,
        Entity entity,
        BlockPos centre,
        Search search,
        List<? extends Player> players,
        RandomSource random
    ) {
        List<Vec3> fits = new ArrayList<>(FITS_TO_CHOOSE_FROM);
        double radiusSquared = (double) search.radius() * search.radius();
        double minRadiusSquared = (double) search.minRadius() * search.minRadius();
        BlockPos.MutableBlockPos column = new BlockPos.MutableBlockPos();
        // Flipping signs and swapping axes changes only the order of visits. The table is
        // symmetric, so the same set of columns is reached either way.
        int signX = random.nextBoolean() ? 1 : -1;
        int signZ = random.nextBoolean() ? 1 : -1;
        boolean swapAxes = random.nextBoolean(); // random mirroring so equally near columns aren't always taken in one order
        for (int[] offset : COLUMNS_BY_DISTANCE) {
            int distanceSquared = offset[0] * offset[0] + offset[1] * offset[1];
            if (distanceSquared > radiusSquared) {
                break; // sorted - everything after is out of reach
            }
            // Example: minRadius 2 skips (0,0), (±1,0), (0,±1) and (±1,±1), whose squared
            // distances 0, 1 and 2 are below 4. (2,0) is kept.
            if (distanceSquared < minRadiusSquared) {
                continue;
            }
            int offsetX = (signX * (swapAxes ? offset[1] : offset[0]));
            int offsetZ = (signZ * (swapAxes ? offset[0] : offset[1]));
            // Every column starts at the spawner's Y. standingIn applies the above and below range
            // from there.
            column.m_122178_(centre.m_123341_() + offsetX, centre.m_123342_(), centre.m_123343_() + offsetZ);
            // The bounds are checked only in X and Z. Height limits come from standingIn alone.
            if ((search.bounds() == null || SpawnPlacement.insideColumn(search.bounds(), column)) && !SpawnPlacement.isNearPlayer(column, players)) {
                SpawnPlacement.standingIn(level, entity, column, search).ifPresent(fits::add);
                // Stopping at the first six fits keeps the random pick among the nearest usable
                // columns.
                if (fits.size() >= FITS_TO_CHOOSE_FROM) {
                    break;
                }
            }
        }
        if (fits.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(fits.get(random.nextInt(fits.size())));
    }

    /**
     * Finds a free spot in a random column of the ring - never past {@code search.radius()} away,
     * never below {@code search.minRadius()}.
     */
    public static Optional<Vec3> searchSpread(
        ServerLevel level,
        Entity entity,
        BlockPos centre,
        Search search,
        List<? extends Player> players,
        RandomSource random
    ) {
        double minSquared = (double) search.minRadius() * search.minRadius();
        double maxSquared = (double) search.radius() * search.radius();
        BlockPos.MutableBlockPos column = new BlockPos.MutableBlockPos();
        for (int attempt = 0; attempt < SPREAD_TRIES; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform value between min² and max² spreads columns
            // evenly over the ring's area. Example: min 2, max 6 and a roll of 0.5 give √(4 + 16)
            // ≈ 4.47.
            double distance = Math.sqrt(minSquared + random.nextDouble() * (maxSquared - minSquared));
            column.m_122178_(centre.m_123341_() + (int) Math.round(Math.cos(angle) * distance), centre.m_123342_(), centre.m_123343_() + (int) Math.round(Math.sin(angle) * distance));
            if ((search.bounds() == null || SpawnPlacement.insideColumn(search.bounds(), column)) && !SpawnPlacement.isNearPlayer(column, players)) {
                Optional<Vec3> standing = SpawnPlacement.standingIn(level, entity, column, search);
                if (standing.isPresent()) {
                    return standing;
                }
            }
        }
        // After 24 misses this is empty. searchSpreadOrNear then falls back to searchNear.
        return Optional.empty();
    }

    /**
     * {@link #searchSpread} with {@code spread}, then {@link #searchNear} with {@code widened} if
     * the first finds nothing.
     */
    public static Optional<Vec3> searchSpreadOrNear(
        ServerLevel level,
        Entity entity,
        BlockPos centre,
        SpawnPlacement.Search spread,
        SpawnPlacement.Search widened,
        List<? extends Player> players,
        RandomSource random
    ) {
        // The supplier runs only when the spread search finds nothing. Both searches draw from the
        // same random, so the near search's mirroring depends on how many rolls the spread search
        // used.
        return SpawnPlacement.searchSpread(level, entity, centre, spread, players, random).or(() -> SpawnPlacement.searchNear(level, entity, centre, widened, players, random));
    }

    /**
     * Picks where a mob should spawn, on the ring around the given point.
     *
     * @param minDistanceFromCenter minimum distance every spawn position is placed at from the center point
     * @param radius the radius of the ring
     * @param maxYOffset maximum height difference from the center point
     * @param entityType the entity to be spawned: positions where its box collides are regarded invalid
     * @param checkCollision flag to enable collision checks with the entity type, if false the first position is taken
     * @return the spawn point, or null if no valid point was found in {@value #RING_SPOT_TRIES} tries
     */
    @Nullable
    public static BlockPos ringSpot(ServerLevel level, double minDistanceFromCenter, double radius, int maxYOffset, EntityType<?> entityType, Vec3 spawnCenter, boolean checkCollision) {
        double angle = 2 * Math.PI * level.f_46441_.nextDouble();
        double distance = minDistanceFromCenter + (radius - minDistanceFromCenter) * level.f_46441_.nextDouble();
        double x = spawnCenter.m_7096_() + Math.cos(angle) * distance + 0.5;
        // nextInt(2·maxYOffset) − maxYOffset gives whole-block offsets from −max to max−1. For
        // example, maxYOffset 3 yields −3 to +2. A zero or negative maxYOffset keeps the centre's
        // height.
        double y = spawnCenter.m_7098_() + (maxYOffset > 0 ? level.f_46441_.nextInt(2 * maxYOffset) - (double) maxYOffset : 0);
        double z = spawnCenter.m_7094_() + Math.sin(angle) * distance + 0.5;
        int remainingTries = RING_SPOT_TRIES;

        // When checkCollision is false the loop never runs, and the first roll is used as it
        // stands.
        while (checkCollision && remainingTries > 0 && !level.m_45772_(entityType.m_20585_(x, y, z))) {
            // Position collides, roll another one
            angle = 2 * Math.PI * level.f_46441_.nextDouble();
            distance = minDistanceFromCenter + (radius - minDistanceFromCenter) * level.f_46441_.nextDouble();
            x = spawnCenter.m_7096_() + Math.cos(angle) * distance + 0.5;
            y = spawnCenter.m_7098_() + (maxYOffset > 0 ? level.f_46441_.nextInt(2 * maxYOffset) - (double) maxYOffset : 0);
            z = spawnCenter.m_7094_() + Math.sin(angle) * distance + 0.5;
            remainingTries--;
        }
        if (remainingTries == 0) { // We could not find a suitable position
            return null;
        }

        // The BlockPos constructor floors the doubles, so the 0.5 added to X and Z shifts which
        // block is chosen.
        return new BlockPos(x, y, z);
    }

    /**
     * Picks a spawn spot inside a region: a random column, scanned from the top for a position
     * above a floor block.
     *
     * @param level server level
     * @param entityType the entity to be spawned: only used if {@code checkCollision} is true
     * @param spawnArea the region in which to spawn
     * @param checkCollision if true, the spawn position will be checked for collisions with the entity type
     * @return a valid spawn position, or null if no valid position was found in {@value #CUBOID_SPOT_TRIES} tries
     */
    @Nullable
    public static BlockPos cuboidSpot(ServerLevel level, EntityType<?> entityType, BlockCuboid spawnArea, boolean checkCollision) {
        int remainingTries = CUBOID_SPOT_TRIES;

        while (remainingTries-- > 0) {
            // The bounds are inclusive. Example: minX 10 and maxX 14 give nextInt(5) + 10, so 10
            // to 14.
            int x = level.f_46441_.nextInt(spawnArea.getMaxX() - spawnArea.getMinX() + 1) + spawnArea.getMinX();
            int z = level.f_46441_.nextInt(spawnArea.getMaxZ() - spawnArea.getMinZ() + 1) + spawnArea.getMinZ();

            // Each try scans one fresh column top-down, so the highest position with a floor and a
            // free box wins.
            for (int y = spawnArea.getMaxY(); y >= spawnArea.getMinY(); y--) {
                BlockPos spawnPos = new BlockPos(x, y, z);
                BlockPos floorPos = spawnPos.m_7495_();
                boolean hasFloor = level.m_8055_(floorPos).m_60804_(level, floorPos);
                // The collision box is centred on the block in X and Z, with its feet at the
                // block's bottom.
                boolean validCollision = !checkCollision || level.m_45772_(entityType.m_20585_(x + 0.5, y, z + 0.5));

                if (hasFloor && validCollision) {
                    return spawnPos;
                }
            }
        }
        return null;
    }

    /**
     * Tries to find a point with floor under a mob on a ring around a point.
     *
     * @param level server level
     * @param center the point around which to search for a floor position
     * @param minDistance the minimum distance of the ring within which a floor position may be found
     * @param maxDistance the maximum distance of the ring within which a floor position may be found
     * @param roomBounds the bounds of the room: the position found may not leave it
     * @param random random number generator
     * @param fitsAt a callback to check if a mob may be spawned at the point (server side)
     * @return a floor position within {@value #FLOOR_SPOT_VERTICAL_RANGE} blocks of the center's height, or nothing if the room offers none in {@value #FLOOR_SPOT_ATTEMPTS} tries
     */
    public static Optional<Vec3> floorSpotAround(
        ServerLevel level,
        Vec3 center,
        double minDistance,
        double maxDistance,
        AABB roomBounds,
        RandomSource random,
        Predicate<Vec3> fitsAt
    ) {
        for (int attempt = 0; attempt < FLOOR_SPOT_ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The distance is uniform along the radius between minDistance and maxDistance.
            double distance = minDistance + random.nextDouble() * (maxDistance - minDistance);
            double x = center.f_82479_ + Math.cos(angle) * distance;
            double z = center.f_82481_ + Math.sin(angle) * distance;
            // Seven heights are probed bottom-up, from −3 to +3. In a column the lowest fitting
            // height wins, and each attempt rolls a new direction.
            for (int yOffset = -FLOOR_SPOT_VERTICAL_RANGE; yOffset <= FLOOR_SPOT_VERTICAL_RANGE; yOffset++) {
                BlockPos feet = new BlockPos(x, center.f_82480_ + yOffset, z);
                // Heights outside roomBounds are skipped before any block lookup, so a spot found
                // never leaves the room.
                if (!roomBounds.m_82390_(Vec3.m_82512_(feet))) {
                    continue;
                }
                BlockPos below = feet.m_7495_();
                if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
                    continue;
                }
                // fitsAt is the caller's check. This method itself only requires a sturdy top face
                // underneath.
                Vec3 candidate = Vec3.m_82539_(feet);
                if (fitsAt.test(candidate)) {
                    return Optional.of(candidate);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The highest position in a column, within the search's height range, whose block below has a
     * sturdy top face and where {@code entity} fits.
     */
    private static Optional<Vec3> standingIn(ServerLevel level, Entity entity, BlockPos column, Search search) {
        BlockPos.MutableBlockPos floor = new BlockPos.MutableBlockPos();
        // Example: spawner Y 64 with above 2 and below 3 tries feet heights 66 down to 61, testing
        // the block one lower as floor each time.
        for (int y = column.m_123342_() + search.above(); y >= column.m_123342_() - search.below(); y--) {
            floor.m_122178_(column.m_123341_(), y - 1, column.m_123343_());
            if (level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) {
                Vec3 position = new Vec3(column.m_123341_() + 0.5, y, column.m_123343_() + 0.5);
                if (SpawnPlacement.fits(level, entity, position)) {
                    return Optional.of(position);
                }
            }
        }
        return Optional.empty();
    }

    private static boolean insideColumn(BoundingBox bounds, BlockPos column) {
        // Only the X and Z extents of bounds are compared. Its Y range is ignored, matching the
        // column-only checks in the searches.
        return column.m_123341_() >= bounds.m_162395_()
            && column.m_123341_() <= bounds.m_162399_()
            && column.m_123343_() >= bounds.m_162398_()
            && column.m_123343_() <= bounds.m_162401_();
    }

    private static boolean isNearPlayer(BlockPos column, List<? extends Player> players) {
        double x = column.m_123341_() + 0.5;
        double z = column.m_123343_() + 0.5;
        for (Player player : players) {
            double dx = player.m_20185_() - x;
            double dz = player.m_20189_() - z;
            // Comparing squares avoids a square root. Any one player within range rejects the
            // column.
            if (dx * dx + dz * dz < MIN_PLAYER_DISTANCE * MIN_PLAYER_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@code entity}'s bounding box for its current pose, placed with its feet at {@code position}.
     */
    private static AABB boxAt(Entity entity, Vec3 position) {
        // The box is built from the pose's dimensions rather than the entity's current box, so it
        // is valid wherever the entity actually is.
        return entity.m_6972_(entity.m_20089_()).m_20384_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    /**
     * Y offset to align the entity's feet with the nearest surface in the selected block, plus one.
     */
    private static double eggOffsetY(LevelReader level, BlockPos pos, boolean standOnClickedFace, AABB entityBox) {
        AABB space = new AABB(pos);
        if (standOnClickedFace) {
            // Growing the space one block downward brings the clicked block's top collisions into
            // reach when standing on it.
            space = space.m_82363_(0, -1.0, 0);
        }

        Iterable<VoxelShape> collisions = level.m_186431_(null, space);
        // The collide call returns how far the box, raised one block in eggPosition, can move down
        // before hitting something, as a value from 0 down to the limit. Adding 1 turns that into
        // an offset from createAt's bottom. Example: a free fall of the full −1 gives offset 0,
        // and landing on a half-height shape after −0.5 gives 0.5.
        return 1.0 + Shapes.m_193135_(Direction.Axis.Y, entityBox, collisions, standOnClickedFace ? -2.0 : -1.0);
    }

    private static List<SpawnSpot> weightedOrder(List<SpawnSpot> spots, RandomSource random) {
        WeightedList<SpawnSpot> weighted = new WeightedList<>();
        spots.forEach(spot -> weighted.add(spot, spot.weight()));
        // It asks for as many picks as there are spots.
        return weighted.getNRandom(weighted.size(), random);
    }

    private static List<Vec3> shuffled(List<Vec3> positions, RandomSource random) {
        List<Vec3> copy = new ArrayList<>(positions);
        // This is a Fisher–Yates shuffle of the copy. Lists of size 0 or 1 come back in their
        // original order.
        for (int index = (copy.size() - 1); index > 0; index--) {
            int swap = random.nextInt(index + 1);
            Vec3 held = copy.get(index);
            copy.set(index, copy.get(swap));
            copy.set(swap, held);
        }
        return copy;
    }

    private static int[][] columnsByDistance() {
        List<int[]> columns = new ArrayList<>();
        for (int x = -MAX_SEARCH_RADIUS; x <= MAX_SEARCH_RADIUS; x++) {
            for (int z = -MAX_SEARCH_RADIUS; z <= MAX_SEARCH_RADIUS; z++) {
                if (x * x + z * z <= MAX_SEARCH_RADIUS * MAX_SEARCH_RADIUS) {
                    columns.add(new int[] { x, z });
                }
            }
        }
        // List.sort is stable, so columns at equal distance keep the x-then-z order in which they
        // were built. searchNear's mirroring varies the order in which it visits them.
        columns.sort(Comparator.comparingInt(column -> column[0] * column[0] + column[1] * column[1]));
        return columns.toArray(new int[0][]);
    }
}
