/*
 * Lets the stash screen handle a wheel scroll before other listeners: when that screen reports it
 * scrolled its bag, the event is cancelled so later handlers skip it.
 */
package selnenor.vault.client.gui.screen.block.vaultstash;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gives the stash screen first pick of wheel scrolls, cancelling the event when it scrolls the bag.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class VaultStashScrollEvents {

    private VaultStashScrollEvents() {
    }

    /**
     * HIGHEST priority puts this ahead of default-priority subscribers on the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScrollBeforeOtherMods(ScreenEvent.MouseScrollEvent.Pre event) {
        if (!(event.getScreen() instanceof VaultStashScreen screen)) {
            return;
        }
        // A false result leaves the event uncancelled, so vanilla and other mods still see it.
        if (screen.scrollOverBag(event.getMouseX(), event.getMouseY(), event.getScrollDelta())) {
            event.setCanceled(true);
        }
    }
}
