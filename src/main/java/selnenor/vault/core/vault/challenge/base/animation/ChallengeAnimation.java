/*
 * Contract for enum-state challenge animations: started with a state, ticked at a position,
 * checked for completion, optionally stopped.
 */
package selnenor.vault.core.vault.challenge.base.animation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface ChallengeAnimation<S extends Enum<S>> {
    S getState();
    void onStart(S state);
    void onTick(ServerLevel world, BlockPos pos);
    boolean isCompleted();

    default void onStop() {
    }
}
