/*
 * Opens a card binder on the server through a BlockTestKit, rolls an attack-damage card and puts
 * it on the served menu's cursor. It then builds a client menu from served.f_38840_ and the same
 * binder tile, carrying the same card. A click on the screen's grid target through CanvasHits must
 * leave the server cursor empty and the binder holding one card. Teardown closes the player's
 * container, the screen and the local player before clearing the kit.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.CardBinderTileEntity;
import selnenor.vault.client.gui.screen.block.cardbinder.CardBinderScreen;
import selnenor.vault.container.CardBinderContainer;
import selnenor.vault.core.card.deck.CardForgeRecipes;
import selnenor.vault.core.card.deck.CardForgeRoller;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gui job 19: a card carried on the cursor and clicked onto the binder's grid is filed into the binder on the server. */
class CardBinderScreenTest {

    private BlockTestKit kit;

    @AfterEach
    void close() {
        ClientSide.player().m_6915_();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.clear();
    }

    @Test
    void carriedCardClickedOntoTheGridIsFiled() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        BlockPos pos = kit.placeFrom(new ItemStack(ModBlocks.CARD_BINDER));
        kit.use(pos);
        CardBinderContainer served = (CardBinderContainer) kit.player().f_36096_;
        CardBinderTileEntity binder = (CardBinderTileEntity) kit.tile(pos);
        // Only the first rolled card is kept; orElseThrow fails the test if the recipe id is not
        // found.
        ItemStack card = CardForgeRoller.roll(CardForgeRecipes.byId("stat:the_vault:attack_damage").orElseThrow(),
                kit.player(), JavaRandom.ofNanoTime()).get(0);
        served.m_142503_(card.m_41777_());
        Inventory inventory = ClientSide.joinLocalPlayer().m_150109_();
        CardBinderContainer menu = new CardBinderContainer(served.f_38840_, inventory, binder);
        // The cursor stack is synced to the client's copy of the menu.
        menu.m_142503_(card.m_41777_());
        CardBinderScreen screen = ClientSide.open(new CardBinderScreen(menu, inventory, new TextComponent("Card Binder")));
        ClientSide.draw(screen);

        // Clicks the middle of the first target whose id starts with "grid".
        CanvasHits.click(screen, "grid");

        // Both checks are made on the server side: the served menu's cursor and the binder tile's
        // store, which must now count one card.
        assertTrue(served.m_142621_().m_41619_());
        assertEquals(1, binder.getStore().getTotalCards());
    }
}
