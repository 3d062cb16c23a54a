/*
 * Builds a "greater" card deck with the default shape, puts a card with no rolled entries at the
 * shape's first position and writes the deck back onto the stack. It then opens a
 * CardDeckContainer on that stack and sets a different slot to empty. The deck read back from the
 * stack afterwards must still hold the card at the first position, so editing one place must not
 * drop an unrolled card from another.
 */
package selnenor.vault.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import selnenor.vault.TestHost;
import selnenor.vault.container.inventory.CardDeckContainer;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.init.ModItems;

import org.junit.jupiter.api.Test;

import net.minecraft.world.item.ItemStack;

class DeckKeepsUnrolledCardTest {

    /** A card not yet rolled (no entries) stays in the deck when another place of the open deck is edited. */
    @Test
    void editingTheDeckKeepsACardWithNoEntries() {
        TestHost.get();
        DeckShape shape = DeckShape.defaultShape();
        ItemStack deckStack = CardDeckItem.create("greater", shape);
        CardDeck deck = CardDeckItem.getCardDeck(deckStack).orElseThrow();
        CardPos unrolled = shape.slots().get(0);
        deck.setCard(unrolled, CardItem.getCard(new ItemStack(ModItems.CARD)));
        CardDeckItem.setCardDeck(deckStack, deck);

        CardDeckContainer container = new CardDeckContainer(deckStack);
        // DeckShape.gridIndex turns the shape's second position into the container's slot index;
        // only that slot is written.
        container.m_6836_(DeckShape.gridIndex(shape.slots().get(1)), ItemStack.f_41583_);

        assertTrue(CardDeckItem.getCardDeck(deckStack).orElseThrow().getCard(unrolled).isPresent());
    }
}
