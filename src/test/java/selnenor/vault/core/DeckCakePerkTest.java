/*
 * Wears a cake-shaped card deck in the curios deck slot and ticks the test host until the player's
 * food value, saved in food, rises above 10. It then takes the deck off, restores the saved value
 * and ticks on, so later tests start from the same player.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import selnenor.vault.TestHost;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.CardDeckItem;


import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.InterModComms;
import top.theillusivec4.curios.api.SlotTypeMessage;

class DeckCakePerkTest {

    /** A worn Cake Deck munches a cake now and then as its wearer ticks, feeding them. */
    @Test
    void aWornCakeDeckFeedsItsWearer() {
        ServerPlayer player = TestHost.get().getPlayer();
        ItemStack deck = CardDeckItem.create("cake", DeckShape.of("cake").orElseThrow());
        CardDeckItem.getCardDeck(deck).ifPresent(cards -> {
            // All 64 positions of an 8 by 8 grid get a card, which covers whatever slots the cake
            // shape uses; setCardDeck then writes the filled deck back onto the stack.
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    cards.setCard(new CardPos(x, y), new Card());
                }
            }
            CardDeckItem.setCardDeck(deck, cards);
        });
        // The deck's curio slot type is registered with size 1 before equipping, so that
        // setCurioItemStack has a slot 0 to fill.
        InterModComms.sendTo("curios", "register_type", () -> new SlotTypeMessage.Builder(CardDeckItem.CURIO_SLOT).size(1).build());
        assertTrue(IntegrationCurios.setCurioItemStack(player, deck, CardDeckItem.CURIO_SLOT, 0), "the deck slot exists");
        int food = player.m_36324_().m_38702_();
        try {
            // The value is dropped to 10 so that any gain shows as more than 10. The loop stops as
            // soon as the value rises, or after 100 ticks.
            player.m_36324_().m_38705_(10);
            for (int i = 0; i < 100 && player.m_36324_().m_38702_() <= 10; i++) {
                player.f_19797_ = 0;
                TestHost.get().tick();
            }
            assertTrue(player.m_36324_().m_38702_() > 10, "food " + player.m_36324_().m_38702_());
        } finally {
            // This cleanup runs even when the assert fails: it empties the slot and puts back the
            // value that was saved before the test.
            IntegrationCurios.setCurioItemStack(player, ItemStack.f_41583_, CardDeckItem.CURIO_SLOT, 0);
            player.m_36324_().m_38705_(food);
            for (int i = 0; i <= 200; i++) {
                TestHost.get().tick(); // the cake's speed boost runs out
            }
        }
    }
}
