package selnenor.vault.client.gui.screen.card;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardPos;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * What the deck would become if the dragged card were dropped where it is hovering.
 */
public record DeckStatsPreview(Card card, @Nullable CardPos origin, boolean stillInDeck, @Nullable CardPos target) {

    /** The deck with the card back where the drag started. */
    public CardDeck before(CardDeck current) {
        // If the card never left the deck, or came from outside it, the current deck already is
        // the starting state.
        if (this.origin == null || this.stillInDeck) return current;
        Map<CardPos, Card> changes = new HashMap<>();
        changes.put(this.origin, this.card);
        return current.withCards(changes);
    }

    /** The deck if the card were dropped now, or null when there is nothing to compare. */
    public @Nullable CardDeck after(CardDeck current) {
        Map<CardPos, Card> changes = new HashMap<>();
        if (this.target == null) {
            if (this.origin == null) return null; // neither from nor onto the deck
            // The card was dragged out and is already gone from current, so dropping it off the
            // deck changes nothing more.
            if (!this.stillInDeck) return current;
            changes.put(this.origin, null); // dropped out of the deck
            return current.withCards(changes);
        }
        if (this.stillInDeck && this.origin != null) {
            // Whatever sits at the target goes back to the origin, or null if the target is empty.
            // When origin equals target, the later put keeps the dragged card there.
            changes.put(this.origin, current.getCard(this.target).orElse(null)); // the swap moves too
        }
        changes.put(this.target, this.card);
        return current.withCards(changes);
    }
}
