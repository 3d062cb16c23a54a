/*
 * Works out the bonus a linked card earns in a deck. A card's link is the first scaler among its
 * entries. Its step is the largest configured step over the neighbour types for the card's tier,
 * and bonus multiplies that step by the number of counted positions. Rainbow cards replace the
 * scaler's positions with one position per distinct colour on the four sides, and the helpers for
 * side colours, missing colours and fullness share that same side scan.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardNeighborType;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.CardScaler;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

// Card links, read off a card's CardScaler. A linked card gets its step for every position it counts;
// a Rainbow counts one neighbour of each colour.
public final class DeckLinks {

    // Rainbow's four sides: up, right, down, left, in turn
    public static final List<CardPos> RAINBOW_SIDES = List.of(
            new CardPos(0, -1),
            new CardPos(1, 0),
            new CardPos(0, 1),
            new CardPos(-1, 0)
    );

    private DeckLinks() {
    }

    /**
     * Only the first entry with a scaler counts; scalers on later entries are ignored.
     */
    public static Optional<CardScaler> linkOf(Card card) {
        for (var entry : card.getEntries()) {
            if (entry.getScaler() != null) {
                return Optional.of(entry.getScaler());
            }
        }

        return Optional.empty();
    }

    public static boolean isLinked(Card card) {
        return linkOf(card).isPresent();
    }

    public static boolean isRainbow(Card card) {
        return linkOf(card)
                .map(scaler -> scaler.getNeighborTypes(card.getTier()).contains(CardNeighborType.RAINBOW))
                .orElse(false);
    }

    // The step each counted card adds, 0 for a card with no link
    public static double step(Card card) {
        return linkOf(card)
                .map(scaler -> stepOf(scaler.getNeighborTypes(card.getTier())))
                .orElse(0.0D);
    }

    // One neighbour type gives its own step, a card listing more takes the biggest
    private static double stepOf(Set<CardNeighborType> types) {
        // Starting at 0 means an empty type set gives a step of 0; types with steps 0.2 and 0.5
        // give 0.5.
        var step = 0.0D;

        for (var type : types) {
            step = Math.max(step, ModConfigs.DECK_RULES.getLinkStep(type));
        }

        return step;
    }

    // The cards a linked card at this position counts toward its step in this hand
    public static Set<CardPos> counted(Card card, CardPos pos, CardDeck deck) {
        // Rainbows are checked first, so the scaler's own linked positions are never used for
        // them.
        if (isRainbow(card)) {
            return rainbowCounted(pos, deck);
        }

        return linkOf(card)
                .map(scaler -> scaler.getLinkedPositions(card.getTier(), pos, deck))
                .orElse(Set.of());
    }

    // The step times the counted cards, 0 for a card with no link
    public static double bonus(Card card, CardPos pos, CardDeck deck) {
        if (!isLinked(card)) {
            return 0.0D;
        }

        // Example: a step of 0.25 with four counted positions gives 1.0.
        return step(card) * counted(card, pos, deck).size();
    }

    // The colour on each of a Rainbow's four sides, null where there is none
    public static List<CardEntry.Color> rainbowSideColours(CardPos pos, CardDeck deck) {
        // Nulls are kept so each index lines up with the same entry in RAINBOW_SIDES.
        var colours = new ArrayList<CardEntry.Color>(RAINBOW_SIDES.size());

        for (var side : RAINBOW_SIDES) {
            colours.add(colourAt(pos.add(side.x, side.y), deck));
        }

        return colours;
    }

    // The colours not yet next to a Rainbow
    public static List<CardEntry.Color> rainbowMissing(CardPos pos, CardDeck deck) {
        var seen = rainbowSeen(pos, deck);

        return Arrays.stream(CardEntry.Color.values())
                .filter(colour -> !seen.containsKey(colour))
                .toList();
    }

    public static boolean rainbowFull(CardPos pos, CardDeck deck) {
        // Full once every colour value has been seen on some side.
        return rainbowSeen(pos, deck).size() >= CardEntry.Color.values().length;
    }

    // The positions a Rainbow counts: the first side showing each colour
    private static Set<CardPos> rainbowCounted(CardPos pos, CardDeck deck) {
        // EnumMap values follow colour order, not side order. If the up and right sides share a
        // colour and the down side has another, two positions are counted: up and down.
        return new LinkedHashSet<>(rainbowSeen(pos, deck).values());
    }

    // Each colour next to a Rainbow, with the side that first showed it: up, right, down, left in turn
    private static Map<CardEntry.Color, CardPos> rainbowSeen(CardPos pos, CardDeck deck) {
        var seen = new EnumMap<CardEntry.Color, CardPos>(CardEntry.Color.class);

        for (var side : RAINBOW_SIDES) {
            var neighbour = pos.add(side.x, side.y);
            var colour = colourAt(neighbour, deck);

            if (colour != null) {
                // For a repeated colour, putIfAbsent keeps the earliest side in the up, right,
                // down, left order.
                seen.putIfAbsent(colour, neighbour);
            }
        }

        return seen;
    }

    @Nullable
    private static CardEntry.Color colourAt(CardPos pos, CardDeck deck) {
        // Positions outside the deck's slots and empty slots both give null, and the scans skip
        // them.
        if (!deck.getSlots().contains(pos)) {
            return null;
        }

        return deck.getCard(pos)
                .map(Card::getFirstColor)
                .orElse(null);
    }
}
