/*
 * Sends the chestmonster mod, through Forge inter-mod messaging, a predicate over an item handler
 * and a stack that is backed by VaultStorageChestItemHandler.hasSlotFilterFor.
 */
package selnenor.vault.integration;

import selnenor.vault.block.storage.VaultStorageChestItemHandler;

import java.util.function.BiPredicate;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.items.IItemHandler;

public class IntegrationChestmonster {
    public static final String CHESTMONSTER_MOD_ID = "chestmonster";
    private static final String DELOOT_MATCHER_METHOD = "deloot_matcher";

    @SuppressWarnings("unchecked")
    public static void sendDelootMatcher(InterModEnqueueEvent event) {
        // The cast gives the method reference a concrete BiPredicate target type, and the receiver
        // gets it through the supplier.
        InterModComms.sendTo(CHESTMONSTER_MOD_ID, DELOOT_MATCHER_METHOD, () -> (BiPredicate<IItemHandler, ItemStack>) VaultStorageChestItemHandler::hasSlotFilterFor);
    }
}
