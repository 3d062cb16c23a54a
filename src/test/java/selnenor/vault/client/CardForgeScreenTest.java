/*
 * Opens the deck crafting station on the server with price + 3 card juice in slot 9 and mirrors
 * its CardForgeMenu on the client. Through CanvasHits it presses a stat recipe and then the forge
 * button. Afterwards the server menu must hold an offer with every stack filled, and the player
 * must have three juice left. Teardown clears the player's stored offer in CardForgeData before
 * closing menus and clearing the kit.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.screen.block.cardforge.CardForgeScreen;
import selnenor.vault.container.CardForgeMenu;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.CardForgeData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gui job 20: picking a stat recipe and pressing Forge on the card forge pays the juice and deals three cards. */
class CardForgeScreenTest {

    private BlockTestKit kit;

    @AfterEach
    void close() {
        // The offer lives in CardForgeData, keyed by the player, so it is cleared here or a later
        // test would find it.
        CardForgeData.get(kit.level().m_142572_()).clearOffer(kit.player().m_142081_());
        ClientSide.player().m_6915_();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.clear();
    }

    @Test
    void forgeButtonPaysJuiceAndDealsAnOffer() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        int price = ModConfigs.DECK_RULES.getForge().getPrice();
        // Three more than the price, so one forge leaves exactly 3.
        kit.player().m_150109_().m_6836_(9, new ItemStack(ModItems.CARD_JUICE, price + 3));
        BlockPos pos = kit.place(ModBlocks.DECK_CRAFTING_STATION);
        kit.use(pos);
        CardForgeMenu served = (CardForgeMenu) kit.player().f_36096_;
        var local = ClientSide.joinLocalPlayer();
        Inventory inventory = local.m_150109_();
        CardForgeMenu menu = new CardForgeMenu(served.f_38840_, inventory, pos);
        local.f_36096_ = menu;
        // The server's periodic recount tells the open menu how much juice the player carries.
        served.m_38946_();
        // The client menu reports the juice count only after the server's recount above.
        assertEquals(price + 3, menu.getStockOf(ModItems.CARD_JUICE));
        CardForgeScreen screen = ClientSide.open(new CardForgeScreen(menu, inventory, new TextComponent("Card Forge")));
        ClientSide.draw(screen);

        // The recipe is picked first; the forge button is pressed only after a stat recipe is
        // selected.
        CanvasHits.click(screen, "forge:stat:");
        CanvasHits.click(screen, "forgeButton");

        assertTrue(served.hasOffer());
        // No stack in the offer may match m_41619_.
        assertTrue(served.getOffer().stream().noneMatch(ItemStack::m_41619_));
        assertEquals(3, kit.count(ModItems.CARD_JUICE));
    }
}
