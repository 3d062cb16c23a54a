/*
 * Sends the pouch key's open message for a coin pouch worn in the vault_pouch curio slot. After
 * one host tick, the player's open menu must be a CoinPouchContainer that still reports itself
 * valid for the player.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.container.inventory.CoinPouchContainer;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.network.message.OpenInventoryContainerMessage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 3: the pouch key opens the pouch worn in the vault_pouch curio slot. */
class WornPouchOpensTest {

    @Test
    void thePouchKeyOpensTheWornPouch() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("worn_pouch_opener");
        ItemStack pouch = new ItemStack(ModItems.COIN_POUCH);
        assertTrue(IntegrationCurios.setCurioItemStack(player, pouch, "vault_pouch", 0));
        // What the pouch key sends (EquippedItemActions).
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        OpenInventoryContainerMessage.handle(new OpenInventoryContainerMessage(OpenInventoryContainerMessage.WORN_ITEM_SLOT,
                OpenInventoryContainerMessage.Type.COIN_POUCH), () -> context);
        // The menu is read only after a host tick has run, not straight after handle returns.
        TestHost.get().tick();
        CoinPouchContainer menu = assertInstanceOf(CoinPouchContainer.class, player.f_36096_);
        assertTrue(menu.m_6875_(player), "the menu stays open while the pouch is worn");
        HostPlayers.leave(player);
    }
}
