/*
 * Forge event hook that sends a sneaking player's main-hand right click on a challenge controller
 * to the challenge manager registered for it. The clicked position is moved to the lower half of
 * the controller block. The block entity there supplies the UUID, and ChallengeData on the server
 * maps that UUID to the manager. Highest priority makes this run ahead of normal-priority
 * listeners, so a handled click is cancelled before they act on it.
 */
package selnenor.vault.core.vault.challenge.base;

import selnenor.vault.block.ChallengeControllerBlock;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.world.data.ChallengeData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChallengeControllerUse {

    private ChallengeControllerUse() {
    }

    /**
     * A sneaking main hand use of a controller block by a real player is handed to the challenge
     * manager of that controller; the event is cancelled when the manager handles it. A plain use
     * is handed on as a click.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Off-hand clicks, players that are not ServerPlayers and fake players all pass through
        // untouched.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getPlayer() instanceof ServerPlayer player)
                || player instanceof FakePlayer) {
            return;
        }
        var world = player.m_183503_();
        var state = world.m_8055_(event.getPos());
        if (!(state.m_60734_() instanceof ChallengeControllerBlock)) {
            return;
        }
        // Either half of the controller may be clicked; the block entity is always looked up at
        // the lower half.
        var lower = ChallengeControllerBlock.lowerHalfOf(state, event.getPos());
        if (!(world.m_7702_(lower) instanceof ChallengeControllerBlockEntity<?> controller)) {
            return;
        }
        // A plain click is a click on the room's controller (a temple run starts on it); the event goes on.
        if (!player.m_6144_()) {
            ChallengeData.get(world.m_142572_()).get(controller.getUuid()).ifPresent(manager -> manager.onClick(world, player));
            return;
        }
        // When no manager is registered for the UUID, the click counts as not handled, and the
        // event goes on as normal.
        var handled = ChallengeData.get(world.m_142572_()).get(controller.getUuid())
                .map(manager -> manager.onControllerSneakUse(world, player))
                .orElse(false);
        if (handled) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}
