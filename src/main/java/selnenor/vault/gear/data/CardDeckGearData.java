/*
 * Builds gear data whose attribute list is a snapshot taken from a card deck item. newDeck leaves
 * the list empty when the stack holds no deck, and refresh can rebuild it later from another deck
 * or level.
 */
package selnenor.vault.gear.data;

import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.item.CardDeckItem;

import net.minecraft.world.item.ItemStack;

public class CardDeckGearData extends AttributeGearData {
    protected CardDeckGearData() {
    }

    protected CardDeckGearData(BitBuffer buf) {
        read(buf);
    }

    public static CardDeckGearData newDeck(ItemStack cardDeck) {
        CardDeckGearData data = new CardDeckGearData();
        // The deck's baked level picks which snapshot of its attributes is copied.
        CardDeckItem.getCardDeck(cardDeck).ifPresent(deck -> data.refresh(deck, CardDeckItem.getBakedLevel(cardDeck)));
        return data;
    }

    public void refresh(CardDeck deck, int level) {
        // The list is cleared first so that repeated refreshes replace the attributes instead of
        // adding to them.
        this.attributes.clear();
        this.attributes.addAll(deck.getSnapshotAttributes(level));
    }
}
