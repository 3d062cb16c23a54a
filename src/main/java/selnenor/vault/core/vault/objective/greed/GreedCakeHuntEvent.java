/*
 * Runs a Greed cluster's cake hunt on the GreedEventCake stored in the GreedSeal. createCake or
 * restartLegacyHunt rolls distinct rooms, avoiding the owner room, and placeAt and skipRoom settle
 * those rooms. eat removes a cake, marks it eaten and records where and by whom. Once the seal's
 * cake reports all eaten, the event is complete; the last eater and spot give the finish, and
 * finish clears the cake from the seal.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.CakeObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * The cake hunt event of a Greed cluster: cakes are placed in rolled rooms of the cluster, and the
 * event is complete once every cake is eaten.
 */
public final class GreedCakeHuntEvent implements GreedClusterEvent {

    /**
     * Holds the cake state; the event reads it afresh on every call.
     */
    private final GreedSeal seal;
    private final int clusterIndex;
    private final Predicate<BlockPos> insideCluster;
    // the spot and eater of the cake eaten most recently.
    @Nullable private BlockPos lastEatenPos;
    @Nullable private UUID lastEaterId;

    private GreedCakeHuntEvent(GreedSeal seal, int clusterIndex, Predicate<BlockPos> insideCluster) {
        this.seal = seal;
        this.clusterIndex = clusterIndex;
        this.insideCluster = insideCluster;
    }

    /** Creates the event's cake state with {@code countLeft} cakes in rolled rooms. */
    static GreedEventCake createCake(int roomCount, int ownerRoom, int countLeft, RandomSource random) {
        return GreedEventCake.inRooms(pickRooms(roomCount, ownerRoom, countLeft, random));
    }

    /** Rolls new rooms for the cakes {@code cake} has left. */
    static void restartLegacyHunt(GreedEventCake cake, int roomCount, int ownerRoom, RandomSource random) {
        // Rolls only as many rooms as the cake has left, e.g. 2 left gives 2 new rooms.
        cake.startInRooms(pickRooms(roomCount, ownerRoom, cake.countLeft(), random));
    }

    /**
     * Up to {@code wanted} distinct rooms in random order, drawn from all rooms but {@code ownerRoom};
     * that room is only added back when there are too few others.
     */
    private static List<Integer> pickRooms(int roomCount, int ownerRoom, int wanted, RandomSource random) {
        List<Integer> candidates = new ArrayList<>();
        for (int room = 0; room < roomCount; room++) {
            if (room != ownerRoom) {
                candidates.add(room);
            }
        }
        // Example with 4 rooms and ownerRoom 1: wanting 3 uses only rooms 0, 2 and 3, while
        // wanting 4 adds room 1 back. An ownerRoom outside 0 to roomCount-1 leaves all rooms as
        // candidates and is never added.
        if (candidates.size() < wanted && ownerRoom >= 0 && ownerRoom < roomCount) {
            candidates.add(ownerRoom);
        }
        List<Integer> picked = new ArrayList<>();
        while (picked.size() < wanted && !candidates.isEmpty()) {
            // Removing by index keeps every picked room distinct. A zero or negative wanted
            // returns an empty list, and wanting more rooms than exist returns them all.
            picked.add(candidates.remove(random.nextInt(candidates.size())));
        }
        return picked;
    }

    static GreedCakeHuntEvent start(GreedSeal seal, int clusterIndex, Predicate<BlockPos> insideCluster) {
        return new GreedCakeHuntEvent(seal, clusterIndex, insideCluster);
    }

    private Optional<GreedEventCake> cake() {
        return this.seal.getEventCake();
    }

    /** Whether {@code pos} is one of this event's cake spots. */
    boolean ownsCakeAt(BlockPos pos) {
        return this.cake().filter(cake -> cake.isAt(pos)).isPresent();
    }

    /** The rolled rooms whose cake is not placed yet, while any cake is left uneaten. */
    List<Integer> roomsWaitingForCake() {
        return this.cake()
                .filter(cake -> !cake.isAllEaten())
                .map(GreedEventCake::getRoomsWaitingForCake)
                .orElse(List.of());
    }

    /** Places the cake of {@code room} at {@code spot}. */
    void placeAt(VirtualWorld world, int room, BlockPos spot) {
        // With no cake in the seal no block is set.
        this.cake().ifPresent(cake -> {
            IZonedWorld.runWithBypass(world, true,
                    () -> world.m_7731_(spot, ModBlocks.CAKE.m_49966_(), 3));
            cake.placeAt(room, spot);
        });
    }

    void skipRoom(int room) {
        this.cake().ifPresent(cake -> cake.skipRoom(room));
    }

    /** Eats the cake at {@code pos}: removes the block, plays the effects and marks it eaten. */
    void eat(VirtualWorld world, Vault vault, BlockPos pos, UUID eaterId) {
        // A position that is not a cake spot leaves the world and the cake untouched.
        Optional<GreedEventCake> cake = this.cake().filter(candidate -> candidate.isAt(pos));
        if (cake.isEmpty()) {
            return;
        }
        // The block is replaced with the zoned bypass on, then effects play at the same spot
        // before the cake is marked eaten.
        IZonedWorld.runWithBypass(world, true,
                () -> world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3));
        CakeObjective.doEatingEffects(world, pos);
        cake.get().markEaten(pos);
        // Recorded for finishSpot and finisherId, so the latest eater wins.
        this.lastEatenPos = pos.m_7949_();
        this.lastEaterId = eaterId;
        // ring the bell for runners inside this cluster.
        for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
            runner.getPlayer()
                    .filter(player -> player.f_19853_ == world && this.insideCluster.test(player.m_142538_()))
                    .ifPresent(player -> CakeObjective.ringCakeBell(world, player));
        }
    }

    @Override
    public int clusterIndex() {
        return this.clusterIndex;
    }

    @Override
    public boolean isComplete() {
        // A missing cake counts as not complete.
        return this.cake().filter(GreedEventCake::isAllEaten).isPresent();
    }

    /** The spot of the last eaten cake. */
    @Override
    public Optional<BlockPos> finishSpot() {
        return Optional.ofNullable(this.lastEatenPos);
    }

    /** The eater of the last eaten cake. */
    @Override
    public Optional<UUID> finisherId() {
        return Optional.ofNullable(this.lastEaterId);
    }

    @Override
    public void playFinish(ServerLevel world, BlockPos spot) {
    }

    @Override
    public void finish() {
        // After clearing, later calls on this event find no cake.
        this.seal.clearEventCake();
    }

}
