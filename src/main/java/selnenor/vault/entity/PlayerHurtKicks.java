/*
 * Collects velocity changes owed to a player and sends their sum as one kick through
 * PlayerLaunch.kick just before the next velocity sync. The calls must come in order: oweKick,
 * then the before and after movement hooks around each server move, then beforeVelocitySync, which
 * sends the kick and resets the state. The state lives on the player itself, through the Holder
 * interface.
 */
package selnenor.vault.entity;

import selnenor.vault.skill.ability.PlayerLaunch;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Velocity changes owed to a player between velocity syncs are summed, and sent as a kick
 * right before the next velocity sync.
 *
 */
public final class PlayerHurtKicks {

    private static final double SMALLEST_KICK_WORTH_SENDING_SQUARED = 1.0e-6D;

    private PlayerHurtKicks() {}

    /**
     * Marks that a kick is owed to the player.
     */
    public static void oweKick(ServerPlayer player) {
        State state = stateOf(player);
        // An existing baseline is kept, so changes already measured since the last sync or move
        // are not lost.
        if (state.velocityAtLastSync == null) {
            state.velocityAtLastSync = player.m_20184_();
        }
        state.kickOwed = true;
    }

    /**
     * Adds the velocity change since the last recorded velocity to the collected kick while
     * a kick is owed; otherwise clears the collected kick. Call this right before the server
     * moves the player.
     */
    public static void beforeServerMovesThePlayer(ServerPlayer player) {
        State state = stateOf(player);
        if (state.kickOwed && state.velocityAtLastSync != null) {
            // Changes measured across several moves add up. For example, with a baseline of
            // (0,0,0) and velocity (0.4,0,0) before the move, 0.4 is collected.
            state.kickCollectedBeforeServerMoves = state.kickCollectedBeforeServerMoves.m_82549_(
                player.m_20184_().m_82546_(state.velocityAtLastSync));
        } else {
            // When no kick is owed, any leftover sum is dropped so it cannot leak into a later
            // kick.
            state.kickCollectedBeforeServerMoves = Vec3.f_82478_;
        }
    }

    /**
     * Record the velocity after this movement, so the next velocity change can be measured from it.
     */
    public static void afterServerMovesThePlayer(ServerPlayer player) {
        stateOf(player).velocityAtLastSync = player.m_20184_();
    }

    /**
     * Sends the owed kick, if it's large enough and the velocity isn't already being synced,
     * then resets the state.
     */
    public static void beforeVelocitySync(ServerPlayer player) {
        State state = stateOf(player);
        Vec3 velocity = player.m_20184_();

        // Nothing is sent when no baseline has been recorded.
        if (state.kickOwed && !player.f_19864_ && state.velocityAtLastSync != null) {
            // Collected kick plus the velocity change since the last recorded velocity
            Vec3 kick = state.kickCollectedBeforeServerMoves.m_82549_(velocity.m_82546_(state.velocityAtLastSync));
            // The threshold is on squared length, so kicks of length 0.001 or less are dropped.
            if (kick.m_82556_() > SMALLEST_KICK_WORTH_SENDING_SQUARED) {
                PlayerLaunch.kick(player, kick);
            }
        }

        // The state resets whether or not a kick was sent, and the current velocity becomes the
        // baseline for the next round.
        state.kickOwed = false;
        state.kickCollectedBeforeServerMoves = Vec3.f_82478_;
        state.velocityAtLastSync = velocity;
    }

    private static State stateOf(ServerPlayer player) {
        // Every ServerPlayer passed here must implement Holder; otherwise the cast throws.
        return ((Holder) player).vaultGetHurtKickState();
    }

    public interface Holder {
        State vaultGetHurtKickState();
    }

    public static final class State {
        private boolean kickOwed;
        private Vec3 kickCollectedBeforeServerMoves = Vec3.f_82478_;
        @Nullable private Vec3 velocityAtLastSync;
    }
}
