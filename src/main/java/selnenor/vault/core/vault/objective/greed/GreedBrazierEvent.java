/*
 * Runs a Greed cluster's brazier event on top of the brazier list stored in the GreedSeal.
 * rollRooms first chooses spread-out rooms, then placeAt or placeWithoutBlock settles each waiting
 * brazier. use starts a BrazierHold, and tick advances the wave and the hold until every brazier
 * is lit. The event object keeps only its seal, cluster index, cluster test and last lit spot. The
 * braziers are read from the seal on every call, and finish clears them there.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.block.MonolithBlock;
import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.MonolithObjective;
import selnenor.vault.core.vault.objective.brazier.BrazierHold;
import selnenor.vault.core.vault.objective.brazier.BrazierWaves;
import selnenor.vault.core.vault.objective.greed.cluster.ClusterShape;
import selnenor.vault.core.vault.objective.greed.cluster.RoomSpot;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.network.message.ClientboundBrazierTickerMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The brazier event of a Greed cluster: monolith braziers placed in rolled rooms of the cluster,
 * each lit through a {@link BrazierHold}. The event is complete once every rolled brazier is lit.
 */
public final class GreedBrazierEvent implements BrazierHold.Host, GreedClusterEvent {

    // heat passed to the level entry for hold time and wave size.
    private static final int NO_HEAT = 0;

    /**
     * Owner of the brazier list; every lookup here reads it afresh, so this event holds no copy of
     * the braziers.
     */
    private final GreedSeal seal;
    private final int clusterIndex;
    /**
     * Tests a player's position against this cluster; it decides who hears the lit bell.
     */
    private final Predicate<BlockPos> insideCluster;
    // the spot of the brazier lit most recently.
    @Nullable private volatile BlockPos lastLitPos;

    private GreedBrazierEvent(GreedSeal seal, int clusterIndex, Predicate<BlockPos> insideCluster) {
        this.seal = seal;
        this.clusterIndex = clusterIndex;
        this.insideCluster = insideCluster;
    }

    /**
     * Rolls the rooms of the {@code brazierCount} braziers: rooms in {@code roomsWithoutObjectiveSlot}
     * are skipped, and each next room is picked at random among those farthest from the rooms already
     * chosen.
     */
    static GreedEventBrazier.BrazierList rollRooms(ClusterShape shape, Set<Integer> roomsWithoutObjectiveSlot,
                                                   int brazierCount, RandomSource random) {
        List<RoomSpot> rooms = shape.rooms();
        List<Integer> candidates = new ArrayList<>();
        // Room indices are positions in shape.rooms().
        for (int room = 0; room < rooms.size(); room++) {
            if (!roomsWithoutObjectiveSlot.contains(room)) {
                candidates.add(room);
            }
        }
        List<Integer> picked = new ArrayList<>();
        // Example: rooms at x = 0, 10 and 20 on one line and three braziers. The first pick is
        // random among all, say 0; then 20 wins with squared distance 400 over 100; then 10 is the
        // only room left. Fewer candidates than brazierCount give fewer braziers.
        while (picked.size() < brazierCount && !candidates.isEmpty()) {
            List<Integer> farthest = farthestFromPicked(rooms, candidates, picked);
            // Ties among equally far rooms are broken at random; remove(Integer) removes by value,
            // not by index.
            Integer next = farthest.get(random.nextInt(farthest.size()));
            candidates.remove(next);
            picked.add(next);
        }
        GreedEventBrazier.BrazierList braziers = new GreedEventBrazier.BrazierList();
        picked.forEach(room -> braziers.add(GreedEventBrazier.inRoom(room)));
        return braziers;
    }

    /** The candidates whose nearest already-picked room is farthest away (all of them, when none is picked). */
    private static List<Integer> farthestFromPicked(List<RoomSpot> rooms, List<Integer> candidates,
                                                    List<Integer> picked) {
        // The candidates list itself is returned here; the caller only reads from it before
        // removing the chosen room.
        if (picked.isEmpty()) {
            return candidates;
        }
        List<Integer> farthest = new ArrayList<>();
        int farthestDistance = -1;
        for (Integer candidate : candidates) {
            int nearest = Integer.MAX_VALUE;
            for (Integer pickedRoom : picked) {
                nearest = Math.min(nearest, squaredDistance(rooms.get(candidate), rooms.get(pickedRoom)));
            }
            // A strictly larger nearest distance resets the set, and an equal one falls through to
            // the add below, so all ties are kept. Starting at -1 lets a distance of 0 still
            // qualify.
            if (nearest > farthestDistance) {
                farthestDistance = nearest;
                farthest.clear();
            }
            if (nearest == farthestDistance) {
                farthest.add(candidate);
            }
        }
        return farthest;
    }

    private static int squaredDistance(RoomSpot a, RoomSpot b) {
        int dx = a.x() - b.x();
        int dz = a.z() - b.z();
        // Only x and z count, so rooms stacked vertically are treated as the same spot.
        return dx * dx + dz * dz;
    }

    /**
     * Builds only the event; its braziers come from the seal.
     */
    static GreedBrazierEvent start(GreedSeal seal, int clusterIndex, Predicate<BlockPos> insideCluster) {
        return new GreedBrazierEvent(seal, clusterIndex, insideCluster);
    }

    private List<GreedEventBrazier> braziers() {
        // A seal without braziers reads as an empty list, so the lookups below simply find
        // nothing.
        return this.seal.getEventBraziers().<List<GreedEventBrazier>>map(list -> list).orElse(List.of());
    }

    /** Whether {@code pos} is one of this event's brazier spots. */
    boolean ownsBrazierAt(BlockPos pos) {
        return this.findAt(pos).isPresent();
    }

    /** The brazier standing at {@code pos}, if this event owns one there. */
    private Optional<GreedEventBrazier> findAt(BlockPos pos) {
        for (GreedEventBrazier brazier : this.braziers()) {
            if (brazier.isAt(pos)) {
                return Optional.of(brazier);
            }
        }
        return Optional.empty();
    }

    /** The rooms whose brazier is not placed yet. */
    List<Integer> roomsWaitingForBraziers() {
        return this.braziers().stream()
                .filter(brazier -> !brazier.isPlaced())
                .map(GreedEventBrazier::getRoomIndex)
                .toList();
    }

    /** Places the waiting brazier of {@code room} at {@code spot}. */
    void placeAt(VirtualWorld world, int room, BlockPos spot) {
        // Only the first not-yet-placed brazier in that room is used; a room with none waiting is
        // ignored and no block is set.
        this.findWaitingIn(room).ifPresent(brazier -> {
            // The block is set with the zoned bypass on, and the tile is marked as an event
            // brazier before the brazier records its spot.
            IZonedWorld.runWithBypass(world, true,
                    () -> world.m_7731_(spot, ModBlocks.MONOLITH.m_49966_(), 3));
            if (world.m_7702_(spot) instanceof MonolithTileEntity tile) {
                tile.markEventBrazier();
            }
            brazier.placeAt(spot);
        });
    }

    /** Marks {@code room}'s waiting brazier as placed without setting a block (see {@link GreedEventBrazier#placeWithoutBlock}). */
    void placeWithoutBlock(int room) {
        this.findWaitingIn(room).ifPresent(GreedEventBrazier::placeWithoutBlock);
    }

    private Optional<GreedEventBrazier> findWaitingIn(int room) {
        return this.braziers().stream()
                .filter(brazier -> !brazier.isPlaced() && brazier.getRoomIndex() == room)
                .findFirst();
    }

    /** Starts a {@link BrazierHold} on the brazier unless one is already running. */
    void use(VirtualWorld world, Vault vault, MonolithTileEntity tile, BlockPos pos) {
        // A second use while a hold runs does nothing, so the running hold is not restarted.
        if (tile.isHolding()) {
            return;
        }
        BrazierHold.start(world, vault, this, tile, pos);
    }

    /**
     * Ticks the brazier's wave, marks a lit brazier as lit, and advances the hold of an
     * extinguished brazier that is being held.
     */
    void tick(VirtualWorld world, Vault vault, MonolithTileEntity tile, BlockPos pos, BlockState state) {
        // The wave is ticked on every call, whatever the block state.
        BrazierWaves.tickWave(world, vault, tile, pos);
        MonolithBlock.State blockState = state.m_61143_(MonolithBlock.STATE);
        // A lit block marks its brazier lit on each tick and returns, so a lit brazier never
        // advances a hold.
        if (blockState == MonolithBlock.State.LIT) {
            this.findAt(pos).ifPresent(GreedEventBrazier::markLit);
            return;
        }
        // Other states, or an extinguished brazier with no hold running, do nothing more.
        if (blockState == MonolithBlock.State.EXTINGUISHED && tile.isHolding()) {
            BrazierHold.tick(world, vault, this, tile, pos);
        }
    }

    @Override
    public int clusterIndex() {
        return this.clusterIndex;
    }

    /** Complete once something was rolled and every rolled brazier is lit. */
    @Override
    public boolean isComplete() {
        // A missing or empty list is never complete, so a cluster with no rolled braziers does not
        // finish by itself.
        return this.seal.getEventBraziers().map(braziers -> !braziers.isEmpty() && braziers.areAllLit()).orElse(false);
    }

    /** The last lit spot, or else the spot of the latest placed brazier. */
    @Override
    public Optional<BlockPos> finishSpot() {
        // The volatile field is read once, so the null check and the returned value agree.
        BlockPos last = this.lastLitPos;
        if (last != null) {
            return Optional.of(last);
        }
        List<GreedEventBrazier> braziers = this.braziers();
        // Walks the list from the end and returns the last brazier that has a position.
        for (int i = braziers.size() - 1; i >= 0; i--) {
            Optional<BlockPos> pos = braziers.get(i).getPos();
            if (pos.isPresent()) {
                return pos;
            }
        }
        return Optional.empty();
    }

    /** No single player finishes this event. */
    @Override
    public Optional<UUID> finisherId() {
        return Optional.empty();
    }

    @Override
    public void playFinish(ServerLevel world, BlockPos spot) {
    }

    @Override
    public void finish() {
        this.seal.clearEventBraziers();
    }

    @Override
    public double holdSeconds(Vault vault) {
        // Hold time comes from the vault's level entry at zero heat.
        return MonolithObjective.levelEntryOf(vault).holdSecondsAt(NO_HEAT);
    }

    /** The wave size of the vault's level entry for the current runner count. */
    @Override
    public int mobsPerWave(Vault vault) {
        return MonolithObjective.levelEntryOf(vault).mobsPerWave(NO_HEAT, MonolithObjective.runnerCount(vault));
    }

    @Override
    public void markWaveMob(Mob mob) {
        mob.m_20049_("the_vault_greed_event_mob");
    }

    /** Marks the brazier lit, remembers its spot, and rings the bell for runners inside the cluster. */
    @Override
    public void onLit(VirtualWorld world, Vault vault, MonolithTileEntity tile, BlockPos pos, String lighterName) {
        this.findAt(pos).ifPresent(GreedEventBrazier::markLit);
        // Stored for finishSpot, which prefers it over any placed brazier spot.
        this.lastLitPos = pos.m_7949_();
        for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
            // Runners without a player, in another world, or standing outside the cluster get no
            // bell.
            runner.getPlayer()
                    .filter(player -> player.f_19853_ == world && this.insideCluster.test(player.m_142538_()))
                    .ifPresent(BrazierHold::ringLitBell);
        }
    }

    @Override
    public void onWentCold(VirtualWorld world, Vault vault, BlockPos spot) {
        BrazierHold.sendToVault(vault, ClientboundBrazierTickerMessage.wentCold(), false);
    }

}
