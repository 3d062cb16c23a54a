/*
 * Marks a modifier that fills itself in from the deck and a random source when it is applied.
 */
package selnenor.vault.core.card.modifier.deck;

import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.random.RandomSource;

public interface IPopulateOnApplyModifier {
    void populateOnApply(CardDeck cardDeck, RandomSource randomSource);
}
