/*
 * Tracks which rooms are sealed and swaps their doorway blocks between open space and greed
 * barriers. sealDoorways stores a Seal under a fresh id and schedules barrier waves that each
 * check isCurrentSeal, so a later seal or unseal quietly cancels placements still pending.
 * shatterDoorways drops the seal first and then schedules waves that turn barriers back into air.
 * Server seals sit in a weak map keyed by level, client seals in one map keyed by owner and
 * filtered by dimension, and canWalkThrough reads whichever belongs to the player's side. Each
 * owner holds at most one seal per level.
 */
package selnenor.vault.world;

import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.world.generator.GridCellFaces;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.util.ServerScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Seals and unseals a vault room: the open blocks on the room's horizontal faces are filled with
 * greed barriers, and later cleared again, in waves over a few ticks.
 *
 * <p>Sealed interiors are tracked server-side per level and mirrored client-side per owner, so
 * {@link #canWalkThrough} can decide on either side whether a player may pass a barrier.
 */
public final class SealedRooms {

    /** Number of waves (one per tick) that barriers are placed or removed in. */
    private static final int SEAL_WAVE_COUNT = 8;
    /** Doorway columns at least this tall get no puff. */
    private static final int DOORWAY_MAX_HEIGHT = 8;
    /**
     * Pixel count and spread of each doorway puff, passed unchanged to sendGroundPuff.
     */
    private static final int DOORWAY_PUFF_PIXEL_COUNT = 6;
    private static final float DOORWAY_PUFF_RADIUS = 0.5F;
    /** How far the interior sits inside the room's bounds on each horizontal face. */
    private static final double FACE_DEPTH = 1.0D;

    /** Server-side seals, per level. */
    private static final Map<Level, Map<String, Seal>> SERVER_SEALS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Ids start at 1 and only grow, so a scheduled wave holding an old id can never match a newer
     * seal; getAndIncrement keeps them unique across threads.
     */
    private static final AtomicLong NEXT_SEAL_ID = new AtomicLong(1L);

    /** Client-side mirror of the seals this client knows about, keyed by owner. */
    private static final Map<String, ClientSeal> CLIENT_SEALS = new ConcurrentHashMap<>();

    /**
     * A server-side seal. Work scheduled for later ticks carries the {@code sealId} it was started
     * for, so it can tell when the seal has since been replaced or removed and bail.
     */
    public record Seal(long sealId, AABB interior) {
    }

    private SealedRooms() {
    }

    /**
     * Shrinks a room bounding box by {@link #FACE_DEPTH} on every horizontal face; the vertical
     * extent is untouched.
     */
    public static AABB toInterior(AABB roomBounds) {
        // Example: bounds spanning x 0 to 16 and z 0 to 16 give an interior of x 1 to 15 and z 1
        // to 15, with y unchanged.
        return roomBounds.m_165897_(FACE_DEPTH, 0, FACE_DEPTH);
    }

    /**
     * Records a new server-side seal for {@code owner}, replacing any previous one.
     *
     * @return the seal's token; once a later {@link #seal} replaces this one, it is no longer current
     */
    public static long seal(Level level, String owner, AABB interior) {
        // The id is taken before storing, so the returned token is the one held by the stored
        // Seal.
        long sealId = NEXT_SEAL_ID.getAndIncrement();
        // put replaces the owner's previous seal, so waves still pending for the old id stop at
        // their isCurrentSeal check.
        SERVER_SEALS.computeIfAbsent(level, key -> new ConcurrentHashMap<>())
                .put(owner, new Seal(sealId, interior));
        return sealId;
    }

    /** Keeps the current seal if it has the same interior; otherwise seals anew. */
    public static void keepSealed(Level level, String owner, AABB interior) {
        Seal current = serverSeals(level).get(owner);
        // With an equal interior the current seal's pending waves stay valid; sealing anew would
        // hand out a new id and make those waves bail, which could leave doorways partly filled.
        if (current != null && current.interior().equals(interior)) {
            return;
        }
        seal(level, owner, interior);
    }

    /** True while {@code sealId} is still the owner's seal — false once it is replaced or removed. */
    public static boolean isCurrentSeal(Level level, String owner, long sealId) {
        Seal current = serverSeals(level).get(owner);
        // A null covers an owner that never sealed or was unsealed, and the empty map from
        // serverSeals covers a level with no seals.
        return current != null && current.sealId() == sealId;
    }

    /** Clears the server-side seal. The barrier blocks themselves are left alone. */
    public static void unseal(Level level, String owner) {
        // Reads SERVER_SEALS directly rather than creating an entry, so unsealing in an unknown
        // level adds nothing.
        Map<String, Seal> seals = SERVER_SEALS.get(level);
        if (seals != null) {
            // Sealing waves still scheduled for the removed seal stop placing barriers, because
            // isCurrentSeal now returns false for them.
            seals.remove(owner);
        }
    }

    /** Records the client-side seal for {@code owner}, replacing any previous one. */
    public static void setClientSeal(String owner, ResourceKey<Level> dimension, AABB interior) {
        // There is one client seal per owner across all dimensions, so a seal in a new dimension
        // replaces the old one.
        CLIENT_SEALS.put(owner, new ClientSeal(dimension, interior));
    }

    /** Drops the client-side seal for {@code owner}. */
    public static void clearClientSeal(String owner) {
        CLIENT_SEALS.remove(owner);
    }

    /**
     * Whether {@code player} may pass {@code barrier}: the first sealed interior whose border holds
     * the barrier decides, letting the player through only if they are not wholly inside it. A
     * barrier on no sealed interior's border lets nobody through.
     */
    public static boolean canWalkThrough(Player player, BlockPos barrier) {
        // Uses the block centre, so the containment test doesn't depend on which corner lies on a
        // face.
        Vec3 barrierCentre = Vec3.m_82512_(barrier);
        // If two interiors' borders both hold the barrier, the one the map iteration yields first
        // decides.
        for (AABB interior : interiors(player.f_19853_)) {
            // Grown back over the faces, so a block ON the boundary tests as belonging to it too.
            if (!interior.m_82377_(FACE_DEPTH, 0, FACE_DEPTH).m_82390_(barrierCentre)) {
                continue;
            }

            // Example: with interior x 1 to 15, a player box at x 0.7 to 1.3 straddles the face,
            // is not fully inside, and may pass; a box at x 5 to 5.6 (and inside on z) is blocked.
            // Height is never checked.
            return !isFullyInside(player.m_142469_(), interior);
        }

        return false;
    }

    /**
     * Seals the room: records the seal, then fills the open (air) blocks on the region's horizontal
     * faces with greed barriers over {@link #SEAL_WAVE_COUNT} waves, bottom row first. Puffs at each
     * doorway and plays {@code sound} at {@code soundAt}.
     *
     * @return the new seal's token
     */
    public static long sealDoorways(ServerLevel world, String owner, RegionPos region, AABB roomBounds, Vec3 soundAt, SoundEvent sound) {
        // The seal is stored before any wave is scheduled, so every wave, even the first, finds
        // its own id current.
        long sealId = seal(world, owner, toInterior(roomBounds));

        // Scans the four horizontal faces of the region for positions matching the predicate, in
        // face order.
        List<BlockPos> openings = findOnFaces(world, region, BlockBehaviour.BlockStateBase::m_60795_);
        // With bottomUp set, a block with three matching blocks directly beneath it goes into wave
        // 3, so each column fills upward one block per tick.
        List<List<BlockPos>> waves = splitIntoWaves(openings, true);
        // The barrier's default state; the same instance is placed at every position.
        BlockState barrier = ModBlocks.GREED_BARRIER.m_49966_();

        for (int wave = 0; wave < waves.size(); wave++) {
            List<BlockPos> wavePositions = waves.get(wave);
            // The wave index doubles as the delay in ticks, so wave 0 runs first and wave 7 last;
            // empty waves are still scheduled and do nothing.
            ServerScheduler.INSTANCE.schedule(wave, () -> {
                // A newer seal or an unseal has taken over this room.
                if (!isCurrentSeal(world, owner, sealId)) {
                    return;
                }

                // Each position is tested again when the wave runs, so a block filled in since the
                // scan is left alone.
                replaceAll(world, wavePositions, BlockBehaviour.BlockStateBase::m_60795_, barrier);
            });
        }

        // Puffs and the sound go out at once for the whole opening list, not wave by wave.
        puffAtDoorways(world, openings);

        playRoomSound(world, soundAt, sound);
        return sealId;
    }

    /**
     * Unseals the room at once, then clears the greed barriers on the region's horizontal faces over
     * {@link #SEAL_WAVE_COUNT} waves, top row first. Does nothing more if no barriers are found.
     */
    public static void shatterDoorways(ServerLevel world, String owner, RegionPos region, Vec3 soundAt, SoundEvent sound) {
        // Unsealing first stops any sealing waves still pending for this owner before the clearing
        // waves are queued.
        unseal(world, owner);

        // Barriers are found by scanning the faces rather than read from a seal, so this works
        // even when no seal is stored.
        List<BlockPos> barriers = findOnFaces(world, region, state -> state.m_60713_(ModBlocks.GREED_BARRIER));
        if (barriers.isEmpty()) {
            return; // nothing to break, nothing to puff at
        }
        // With bottomUp false, waves are ordered by matching blocks above, so the top of each
        // column clears first and the bottom last.
        List<List<BlockPos>> waves = splitIntoWaves(barriers, false);
        BlockState air = Blocks.f_50016_.m_49966_();

        for (int wave = 0; wave < waves.size(); wave++) {
            List<BlockPos> wavePositions = waves.get(wave);
            // No seal id check here: once scheduled, clearing always runs, but only turns blocks
            // that are still barriers into air.
            ServerScheduler.INSTANCE.schedule(wave, () -> replaceAll(world, wavePositions, state -> state.m_60713_(ModBlocks.GREED_BARRIER), air));
        }
        puffAtDoorways(world, barriers);

        playRoomSound(world, soundAt, sound);
    }

    /**
     * Returns an immutable empty map for a level that has never been sealed, so a lookup never
     * creates an entry.
     */
    private static Map<String, Seal> serverSeals(Level level) {
        Map<String, Seal> seals = SERVER_SEALS.get(level);
        return seals == null ? Map.of() : seals;
    }

    /**
     * The sealed interiors for this side. Server: every seal in the level. Client: every mirrored
     * seal in the level's dimension.
     */
    private static Collection<AABB> interiors(Level level) {
        // A new list each call, so callers can iterate it while seals change.
        java.util.List<AABB> interiors = new java.util.ArrayList<>();
        // Client seals from every dimension share one map, so this branch keeps only those in the
        // level's own dimension.
        if (level.f_46443_) {
            for (ClientSeal seal : CLIENT_SEALS.values()) {
                if (seal.dimension().equals(level.m_46472_())) {
                    interiors.add(seal.interior());
                }
            }
        } else {
            // Server branch: every seal stored for this exact level object.
            serverSeals(level).values().forEach(seal -> interiors.add(seal.interior()));
        }
        return interiors;
    }

    /** Horizontal containment only; touching the interior's faces still counts as inside. */
    private static boolean isFullyInside(AABB box, AABB interior) {
        // Example: with interior x 1 to 15 and z 1 to 15, a box at x 1 to 1.6, z 4 to 4.6 counts
        // as inside, while x 0.9 to 1.5 pokes out and does not.
        return box.f_82288_ >= interior.f_82288_ && box.f_82291_ <= interior.f_82291_
                && box.f_82290_ >= interior.f_82290_ && box.f_82293_ <= interior.f_82293_;
    }

    // -- doorway barriers --------------------------------------------------------------------

    private static List<BlockPos> findOnFaces(ServerLevel world, RegionPos region, Predicate<BlockState> matches) {
        // The four faces' results are joined in order; duplicates are not removed here.
        List<BlockPos> found = new ArrayList<>();
        for (Direction face : Direction.Plane.HORIZONTAL) {
            found.addAll(GridCellFaces.findMatching(world, region, face, matches));
        }
        return found;
    }

    /**
     * Sorts positions into {@link #SEAL_WAVE_COUNT} waves by how many matching positions lie directly
     * below them ({@code bottomUp}) or above them (otherwise), capped at the last wave.
     */
    private static List<List<BlockPos>> splitIntoWaves(List<BlockPos> positions, boolean bottomUp) {
        // A hash set makes each step up or down a column a constant-time lookup.
        Set<BlockPos> lookup = new HashSet<>(positions);
        List<List<BlockPos>> waves = new ArrayList<>();
        // All eight waves always exist, even empty, so callers always schedule eight tasks.
        for (int wave = 0; wave < SEAL_WAVE_COUNT; wave++) {
            waves.add(new ArrayList<>());
        }

        for (BlockPos pos : positions) {
            // A limit of SEAL_WAVE_COUNT - 1 caps the index at 7: in a column 12 tall, rows 7 to
            // 11 all land in the last wave.
            int rowsBeforeThisOne = countMatchingInColumn(lookup, pos, bottomUp ? Direction.DOWN : Direction.UP, SEAL_WAVE_COUNT - 1);
            waves.get(rowsBeforeThisOne).add(pos);
        }
        return waves;
    }

    /** Counts consecutive positions in {@code lookup} going {@code direction} from {@code start}, at most {@code limit}. */
    private static int countMatchingInColumn(Set<BlockPos> lookup, BlockPos start, Direction direction, int limit) {
        // Starts from the neighbour, so start itself is never counted, and the first gap in the
        // column ends the count.
        int count = 0;
        BlockPos next = start.m_142300_(direction);
        while (count < limit && lookup.contains(next)) {
            count++;
            next = next.m_142300_(direction);
        }
        return count;
    }

    /** One wave's block swap, under {@link IZonedWorld#runWithBypass bypass}, skipping unloaded positions. */
    private static void replaceAll(ServerLevel world, List<BlockPos> positions, Predicate<BlockState> shouldReplace, BlockState replacement) {
        // The bypass flag covers the whole loop, so every swap in a wave runs under it; positions
        // in unloaded chunks are skipped, not loaded.
        IZonedWorld.runWithBypass(world, true, () -> {
            for (BlockPos pos : positions) {
                if (world.m_46749_(pos) && shouldReplace.test(world.m_8055_(pos))) {
                    // Flag 3 is vanilla's block-update plus client-notify combination.
                    world.m_7731_(pos, replacement, 3);
                }
            }
        });
    }

    /**
     * One puff at the bottom block of each doorway column, skipping columns that reach
     * {@link #DOORWAY_MAX_HEIGHT} blocks above that bottom block.
     */
    private static void puffAtDoorways(ServerLevel world, List<BlockPos> openings) {
        // A column's bottom is a listed position with no listed position directly below it.
        Set<BlockPos> lookup = new HashSet<>(openings);
        for (BlockPos pos : openings) {
            // Columns, not cells: only a column's bottom block puffs.
            if (lookup.contains(pos.m_7495_()) || countMatchingInColumn(lookup, pos, Direction.UP, DOORWAY_MAX_HEIGHT) >= DOORWAY_MAX_HEIGHT) {
                continue;
            }

            GreedPixelBurstMessage.sendGroundPuff(world, Vec3.m_82539_(pos), false, DOORWAY_PUFF_PIXEL_COUNT, DOORWAY_PUFF_RADIUS);
        }
    }

    private static void playRoomSound(ServerLevel world, Vec3 soundAt, SoundEvent sound) {
        // A null player means no nearby listener is left out; the HOSTILE category ties the volume
        // to that slider.
        world.m_6263_(null, soundAt.f_82479_, soundAt.f_82480_, soundAt.f_82481_,
                sound, SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    /**
     * Client-side record of an owner's sealed interior and its dimension, so lookups can filter by
     * the player's dimension.
     */
    private record ClientSeal(ResourceKey<Level> dimension, AABB interior) {

    }
}
