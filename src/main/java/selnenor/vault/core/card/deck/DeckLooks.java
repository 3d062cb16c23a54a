/*
 * Chooses a shape's default sleeve look, preferring the shape's own look when the card-deck config
 * knows it.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.init.ModConfigs;

// Which sleeve look a deck shape wears by default
public final class DeckLooks {

    private DeckLooks() {
    }

    // The shape's own look if the deck config has it, else the starter look (card/deck_rules.json)
    public static String defaultLook(DeckShape shape) {
        var look = shape.look();

        // A null look and one unknown to the deck config both fall back.
        if (look != null && ModConfigs.CARD_DECK.has(look)) {
            return look;
        }

        return ModConfigs.DECK_RULES.getStarterLook();
    }
}
