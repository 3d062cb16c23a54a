/*
 * Turns the income lines on a deck's core into effects: a requirement multiplier from a Harvest
 * line, and crate tiers from a Bounty line that pay out only when the cards across the deck's
 * resource rows reach the line's count.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.core.card.CardDeck;

import net.minecraft.util.Mth;

// What a core's income lines do: a Harvest line cuts the requirement, a Bounty line grants crate tiers.
// Both read the deck's core.
public final class DeckIncome {

    private DeckIncome() {
    }

    // The requirement multiplier from the core's Harvest line (0.94 cuts 6%), 1 without one
    public static float requirementMultiplier(CardDeck deck) {
        var core = deck.getCore();

        if (core == null) {
            return 1.0F;
        }

        // Only the first Harvest line is used, and its value is subtracted from 1.
        return core.incomeLine(CoreLine.Kind.HARVEST)
                .map(line -> 1.0F - Mth.m_14036_(line.value(), 0.0F, 1.0F))
                .orElse(1.0F);
    }

    // Crate tiers from the core's Bounty line, only when the deck holds the line's resource cards
    public static int bountyCrateTiers(CardDeck deck) {
        var core = deck.getCore();

        if (core == null) {
            return 0;
        }

        // With a Bounty line needing 3 resource cards and a deck holding 2, the filter drops the
        // line and the result is 0.
        return core.incomeLine(CoreLine.Kind.BOUNTY)
                .filter(line -> resourceCardCount(deck) >= line.resourceCards())
                .map(CoreLine::crateTiers)
                .orElse(0);
    }

    // The cards in all of the deck's resource rows
    public static int resourceCardCount(CardDeck deck) {
        return DeckRows.resourceRows(deck).stream().mapToInt(row -> row.cards().size()).sum();
    }
}
