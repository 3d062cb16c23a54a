/*
 * Declares what a cluster-ending event must provide: the cluster index it belongs to, whether it
 * is complete or failed, and where and by whom it was finished. playFinish takes a level and a
 * centre, apart from finish, which takes no arguments.
 */
package selnenor.vault.core.vault.objective.greed;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * An event that wraps up a cluster.
 */
interface GreedClusterEvent {

    /** The index of the cluster this event belongs to. */
    int clusterIndex();

    /** Whether the event is over. */
    boolean isComplete();

    /** Whether the event has failed; never by default. */
    default boolean isFailed() {
        return false;
    }

    /** Where the finish takes place, if anywhere. */
    Optional<BlockPos> finishSpot();

    /** The player who finished the event, if any. */
    Optional<UUID> finisherId();

    /** Plays the finish at {@code centre}. */
    void playFinish(ServerLevel level, BlockPos centre);

    /** Finishes the event. */
    void finish();
}
