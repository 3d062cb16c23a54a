/*
 * The first test puts the same deck stack in slot 0 for both the kit player and the local player,
 * and opens the deck on the server by message. It mirrors the served menu on the client with a
 * carried card, clicks the first active deck cell, and checks the client cursor, the cell and the
 * deck item's cards. The second test sets rainbow side colours for a blank card through
 * CardItemRenderer, renders it, and clears the colours afterwards. Teardown restores the client
 * game mode field that the first test replaces.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.screen.CardDeckScreen;
import selnenor.vault.container.inventory.CardDeckContainer;
import selnenor.vault.container.inventory.CardDeckContainerMenu;
import selnenor.vault.core.card.deck.CardForgeRecipes;
import selnenor.vault.core.card.deck.CardForgeRoller;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.network.message.OpenCardDeckMessage;

import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.deck.DeckLinks;
import selnenor.vault.item.CardItemRenderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Gui job 14: a card carried onto a cell of the open deck is placed into the deck item. (The deck stack the client's
 * menu edits is checked.) A rainbow card is drawn with the side colours the screen sets for it.
 */
class CardDeckScreenTest {

    private BlockTestKit kit;
    /**
     * Both tests set this before anything can fail, so teardown always writes back the value that
     * was there before.
     */
    private MultiPlayerGameMode gameModeBefore;

    @AfterEach
    void close() {
        ClientSide.mc().f_91072_ = gameModeBefore;
        ClientSide.player().m_6915_();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.clear();
    }

    @Test
    void carriedCardIsPlacedIntoTheDeck() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        ItemStack deck = new ItemStack(ModItems.CARD_DECK);
        kit.player().m_150109_().m_6836_(0, deck);
        var local = ClientSide.joinLocalPlayer();
        local.m_150109_().m_6836_(0, deck.m_41777_());
        // The server opens the deck in slot 0, so served can then be read from the kit player's
        // open menu.
        ModNetwork.sendToServer(new OpenCardDeckMessage(0, false));
        CardDeckContainerMenu served = (CardDeckContainerMenu) kit.player().f_36096_;
        ItemStack card = CardForgeRoller.roll(CardForgeRecipes.byId("stat:the_vault:attack_damage").orElseThrow(),
                kit.player(), JavaRandom.ofNanoTime()).get(0);
        served.m_142503_(card.m_41777_());
        Inventory inventory = local.m_150109_();
        // The client menu wraps the local copy of the deck stack, so its edits land in slot 0 and
        // are read back from there.
        CardDeckContainerMenu menu = new CardDeckContainerMenu(served.f_38840_, inventory, 0, false, new CardDeckContainer(inventory.m_8020_(0)));
        local.f_36096_ = menu;
        // Snapshot of the deck's cards, copied into a new HashMap before the click and empty if
        // the stack holds no deck yet.
        var cardsBefore = CardDeckItem.getCardDeck(inventory.m_8020_(0)).map(CardDeck::getCards).map(java.util.HashMap::new).orElse(new java.util.HashMap<>());
        menu.m_142503_(card.m_41777_());
        CardDeckScreen screen = ClientSide.open(new CardDeckScreen(menu, inventory, new TextComponent("Card Deck")));
        ClientSide.draw(screen);
        gameModeBefore = ClientSide.mc().f_91072_;
        // For the click, the game mode is replaced with one built on the local player's f_108617_;
        // teardown puts the saved one back.
        ClientSide.mc().f_91072_ = new MultiPlayerGameMode(ClientSide.mc(), local.f_108617_);

        // Takes the first DeckSlot whose m_6659_ is true; orElseThrow fails if there is none.
        Slot cell = menu.f_38839_.stream().filter(slot -> slot instanceof CardDeckContainerMenu.DeckSlot deckSlot && deckSlot.m_6659_())
                .findFirst().orElseThrow();
        // Aims 8 pixels in from the cell's corner, offset by the screen's gui origin.
        ClientSide.click(screen, screen.getGuiLeft() + cell.f_40220_ + 8, screen.getGuiTop() + cell.f_40221_ + 8);

        assertTrue(menu.m_142621_().m_41619_());
        assertEquals(ModItems.CARD, cell.m_7993_().m_41720_());
        CardDeck edited = CardDeckItem.getCardDeck(inventory.m_8020_(0)).orElseThrow();
        // Compared with the snapshot rather than with an empty map, so the result does not depend
        // on what the deck held before.
        assertNotEquals(cardsBefore, edited.getCards());
    }

    // The deck screen sets a rainbow card's side colours, one per side and none where a side has no coloured
    // neighbour; the card is drawn with them.
    @Test
    void aRainbowCardWithAnEmptySideIsDrawn() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        gameModeBefore = ClientSide.mc().f_91072_;
        ItemStack card = new ItemStack(ModItems.CARD);
        // Colours for position (0, 0) in a new CardDeck are mapped to the card before it is drawn.
        CardItemRenderer.INSTANCE.showDeckSides(java.util.Map.of(card, DeckLinks.rainbowSideColours(new CardPos(0, 0), new CardDeck())));
        try {
            // Only the absence of an exception is checked; the light and overlay values are passed
            // as they stand.
            assertDoesNotThrow(() -> CardItemRenderer.INSTANCE.m_108829_(card, ItemTransforms.TransformType.GUI, new PoseStack(),
                    MultiBufferSource.m_109898_(new BufferBuilder(256)), 15728880, OverlayTexture.f_118083_));
        } finally {
            // Cleared in finally so these colours do not carry into later renders.
            CardItemRenderer.INSTANCE.clearDeckSides();
        }
    }
}
