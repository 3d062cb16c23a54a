/*
 * Repacks an old deck's cards into an empty deck of a new shape and reports which cards could not
 * be placed. into() buckets the source cards and ranks the stat groups with priority() and
 * coreRank(). pickRow() chooses each group's row, and fillRow() places cards by taking them off
 * the front of a list, so whatever remains in that list is the overflow. improve() then
 * hill-climbs on score(), using swapCards() and swapRows() as moves. A rejected move is undone in
 * place: by a second swap for cards, and by a rowContents() snapshot for rows.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Moves the cards of one deck into an empty deck of another shape.
 *
 * <ol>
 *   <li>KEEP THE CORE. The {@link DeckCore} is carried over unchanged.
 *   <li>REPACK BY STAT. Old cards sort into same-stat groups; each group claims a free row that fits it,
 *       stats that boost the core ({@link #coreRank}) first, then by the strength of their cards.
 *   <li>BEST FIRST. Within a row the best card takes the first slot, the second-best the next, ...
 *   <li>RESOURCES. Resource cards fill the free rows that are left, longest row first.
 *   <li>LEFTOVERS. Cards without a row key, groups that found no row, and cards that did not fit their row
 *       are returned as leftovers.
 *   <li>IMPROVE. A few greedy passes swap cards and whole rows while that raises the deck's score.
 * </ol>
 *
 * <p>Pure: it only computes a new deck; persisting it and returning the leftovers to the player's inventory
 * is done by the caller.
 */
public final class DeckTransfer {

    /**
     * Caps the hill-climb, so improve() makes at most this many full sweeps over all card and row
     * swaps, even if every sweep finds a gain.
     */
    private static final int MOST_PASSES = 4;
    // Stats that boost the core outrank everything else, so a keeper of the core claims its row first.
    private static final double CORE_PRIORITY = 1000.0;
    // A fill/swap only counts as an improvement if it beats the score by more than float noise,
    // so equal arrangements don't churn.
    private static final double BETTER_BY = 1e-9;

    /**
     * Static-only helper; never instantiated.
     */
    private DeckTransfer() {
    }

    /**
     * @param deck      the filled target deck
     * @param leftovers the old cards that found no place in the new deck; return them to the player
     *                  (the core is copied into {@link #deck} and never counted as a leftover)
     * @param moved     how many cards were placed into the new deck
     */
    public record Result(CardDeck deck, List<Card> leftovers, int moved) {
    }

    /** One stat's cards, bundled with its packing priority. Might not find a row in the new shape. */
    private record Group(DeckRowKey key, List<Card> cards, double priority) {
    }

    /**
     * Repack {@code source} into {@code target} (an empty deck of the new shape), at vault {@code level}
     * (used when scoring the arrangement).
     */
    public static Result into(CardDeck source, CardDeck target, int level) {
        // A target whose shape has no entry in DeckRows fails here, before anything is copied or
        // moved.
        DeckShape shape = DeckRows.shapeOf(target).orElseThrow(()
                -> new IllegalStateException("Deck shape " + target.getShape() + " is not in card/deck_rules"));

        // All later writes go to this copy; target itself is never written by the code below.
        CardDeck deck = target.copy();
        // The card map may hold null values for empty slots, so only non-null entries count as
        // occupied.
        if (deck.getCards().values().stream().anyMatch(Objects::nonNull)) {
            throw new IllegalStateException("Cards can only move into an empty deck");
        }
        // The core is carried over unchanged.
        deck.setCore(source.getCore());

        // Bucket the old cards; resources have no stat so they are allocated to fill the spare
        // empty space.
        List<Card> leftovers = new ArrayList<>();
        // Cards go to exactly one of three places: leftovers (no key), resources, or a stat group
        // in byKey.
        List<Card> resources = new ArrayList<>();
        // Insertion order is kept, so groups with equal priority stay in source order after the
        // stable sort below.
        Map<DeckRowKey, List<Card>> byKey = new LinkedHashMap<>();
        source.getCards().values().stream().filter(Objects::nonNull).forEach(card -> {
            Optional<DeckRowKey> key = DeckRowKey.of(card);
            if (key.isEmpty()) {
                leftovers.add(card); // no row key: the card cannot be placed
            } else if (key.get().isResource()) {
                resources.add(card);
            } else {
                byKey.computeIfAbsent(key.get(), k -> new ArrayList<>()).add(card);
            }
        });

        // Row indices still unclaimed; rows of length 0 can never hold a card and are never
        // offered.
        List<Integer> freeRows = new ArrayList<>();
        for (int r = 0; r < shape.rowCount(); r++) {
            if (shape.rowLength(r) > 0) {
                freeRows.add(r);
            }
        }

        // Highest priority stats choose their row first, ranking stats that boost the core ahead of
        // the rest.
        List<Group> groups = new ArrayList<>();
        // Priority is computed against the source core, which is also the core the new deck now
        // carries.
        byKey.forEach((key, cards) -> groups.add(new Group(key, cards, priority(key, cards, source.getCore()))));
        // Descending, so the highest-priority group picks its row first.
        groups.sort(Comparator.comparingDouble(Group::priority).reversed());

        for (Group group : groups) {
            // A private copy, because fillRow consumes the list it is given.
            List<Card> cards = new ArrayList<>(group.cards());
            cards.sort(DeckMigration.BEST_FIRST); // Best cards first so they take the first slots.
            int row = pickRow(freeRows, shape, cards.size());
            if (row < 0) {
                // No free row left: the whole group becomes leftovers.
                leftovers.addAll(cards);
                continue;
            }
            // Removes by value; remove(int) would instead drop the element at that position.
            freeRows.remove(Integer.valueOf(row));
            fillRow(deck, shape, row, cards);
            // After fillRow, only the cards beyond the row's length are still in the list, e.g. 6
            // cards in a 5-slot row leave the weakest one.
            leftovers.addAll(cards); // Cards that did not fit the row become leftovers
        }

        // Resource cards fill the remaining free rows, longest row first.
        resources.sort(DeckMigration.BEST_FIRST);
        // Stable sort: rows of equal length keep ascending index order.
        freeRows.sort(Comparator.comparingInt((Integer row) -> shape.rowLength(row)).reversed());
        for (int row : freeRows) {
            if (resources.isEmpty()) {
                break;
            }
            // One shared list, so each row takes the best resources still unplaced.
            fillRow(deck, shape, row, resources);
        }

        // Resource cards that found no room are leftovers too.
        leftovers.addAll(resources);

        improve(deck, shape, level);
        // Counted from the final deck after improve(), which only moves cards between slots.
        int moved = (int) deck.getCards().values().stream().filter(Objects::nonNull).count();
        return new Result(deck, leftovers, moved);
    }

    /**
     * How eagerly a stat claims a row: its core rank weighted by {@link #CORE_PRIORITY}, plus the sum of each
     * card's tier share, raised by its foil bonus.
     */
    private static double priority(DeckRowKey key, List<Card> cards, @Nullable DeckCore core) {
        // For example, two cards with tier share 0.5 and foil bonus 0.2 give 0.5 × 1.2 × 2 = 1.2.
        double strength = cards.stream().mapToDouble(card
                -> ModConfigs.DECK_RULES.getTierShare(card.getTier()) * (1.0 + DeckCardValues.foilBonus(card))).sum();
        // With core rank 1 and strength 3.5 the result is 1003.5, so a core-boosting stat outranks
        // any non-boosting one while strengths stay under 1000.
        return coreRank(key, core) * CORE_PRIORITY + strength;
    }

    /** How much this stat boosts the core; a legendary line outweighs a common one. 0 when it boosts none. */
    private static int coreRank(DeckRowKey key, @Nullable DeckCore core) {
        // Resource and other non-stat keys never rank, even if the core has a matching line.
        if (core == null || !key.isStat()) {
            return 0;
        }
        // If several core lines share this attribute, the highest applies: 2 for any legendary
        // line, otherwise 1.
        return core.statLines().stream().filter(line -> key.id().equals(line.attribute()))
                .mapToInt(line -> line.kind() == CoreLine.Kind.LEGENDARY ? 2 : 1)
                .max().orElse(0);
    }

    /** Smallest free row that still fits the group (so a big row stays open for a big stat), else the biggest. */
    private static int pickRow(List<Integer> freeRows, DeckShape shape, int cardCount) {
        // Example: free rows of length 3, 5 and 4 with 4 cards give the length-4 row; with 6 cards
        // none fits, so the length-5 row is returned and one card overflows.
        int snug = -1;
        int biggest = -1;
        for (int r : freeRows) {
            int length = shape.rowLength(r);
            if (length >= cardCount && (snug < 0 || length < shape.rowLength(snug))) {
                snug = r;
            }
            if (biggest < 0 || length > shape.rowLength(biggest)) {
                biggest = r;
            }
        }
        return snug >= 0 ? snug : biggest; // -1 when no row is free
    }

    /**
     * Fills the row's slots in rowSlots order, removing each placed card from the front of cards;
     * stops early when the list runs out, leaving later slots untouched.
     */
    private static void fillRow(CardDeck deck, DeckShape shape, int row, List<Card> cards) {
        for (CardPos pos : shape.rowSlots(row)) {
            if (cards.isEmpty()) {
                return;
            }
            deck.setCard(pos, cards.remove(0));
        }
    }

    /** Hill-climb: keep a swap or a row swap only when it raises the deck's quality. Bounded by {@link #MOST_PASSES}. */
    private static void improve(CardDeck deck, DeckShape shape, int level) {
        // Baseline that every trial arrangement must beat by more than BETTER_BY.
        double best = score(deck, level);
        for (int pass = 0; pass < MOST_PASSES; pass++) {
            boolean improved = false;

            // Moves within one row only reorder cards; they never move a card to another row.
            for (int row = 0; row < shape.rowCount(); row++) {
                List<CardPos> slots = shape.rowSlots(row);
                for (int i = 0; i < slots.size(); i++) {
                    for (int j = i + 1; j < slots.size(); j++) {
                        CardPos a = slots.get(i), b = slots.get(j);
                        // Pairs with one empty slot are still tried, so a card can move into a
                        // gap.
                        if (deck.getCard(a).isEmpty() && deck.getCard(b).isEmpty()) {
                            continue; // swapping emptinesses changes nothing
                        }
                        swapCards(deck, a, b);
                        double tried = score(deck, level);
                        if (tried > best + BETTER_BY) {
                            best = tried;
                            improved = true;
                        } else {
                            // Swapping the same pair again restores the exact previous state.
                            swapCards(deck, a, b); // undo
                        }
                    }
                }
            }

            for (int x = 0; x < shape.rowCount(); x++) { // whole-row swaps
                for (int y = x + 1; y < shape.rowCount(); y++) {
                    // A second swapRows would not undo the first: it packs cards into the leading
                    // slots and loses any gaps, so the exact slot contents are saved beforehand.
                    Map<CardPos, Card> before = rowContents(deck, shape, x, y);
                    // A false return means the deck was left untouched, so there is nothing to
                    // score or undo.
                    if (swapRows(deck, shape, x, y)) {
                        double tried = score(deck, level);
                        if (tried > best + BETTER_BY) {
                            best = tried;
                            improved = true;
                        } else {
                            // The snapshot includes null entries, so slots that were empty become
                            // empty again.
                            before.forEach(deck::setCard); // undo
                        }
                    }
                }
            }

            // A sweep with no accepted move leaves the deck unchanged, and the next sweep would
            // repeat the same trials, so stopping here loses nothing.
            if (!improved) {
                return;
            }
        }
    }

    /**
     * Empty slots travel as null, so moving a card into a gap is the same operation as swapping
     * two cards.
     */
    private static void swapCards(CardDeck deck, CardPos a, CardPos b) {
        Card fromA = deck.getCard(a).orElse(null);
        deck.setCard(a, deck.getCard(b).orElse(null));
        deck.setCard(b, fromA);
    }

    /** Snapshot every card in rows {@code x} and {@code y}, so a {@link #swapRows} can be undone. */
    private static Map<CardPos, Card> rowContents(CardDeck deck, DeckShape shape, int x, int y) {
        Map<CardPos, Card> contents = new HashMap<>();
        for (CardPos pos : shape.rowSlots(x)) {
            contents.put(pos, deck.getCard(pos).orElse(null));
        }
        for (CardPos pos : shape.rowSlots(y)) {
            contents.put(pos, deck.getCard(pos).orElse(null));
        }
        return contents;
    }

    /** Swap the cards of rows {@code x} and {@code y} entirely. Only done if each row's cards fit into the
     * other row. */
    private static boolean swapRows(CardDeck deck, DeckShape shape, int x, int y) {
        List<Card> rowX = DeckRows.rowCards(deck, shape, x, null);
        List<Card> rowY = DeckRows.rowCards(deck, shape, y, null);
        if (rowX.isEmpty() && rowY.isEmpty()) {
            return false;
        }
        // Example: row x holds 4 cards and row y has length 3, so the swap is refused; the cards
        // are not split across rows.
        if (rowX.size() > shape.rowLength(y) || rowY.size() > shape.rowLength(x)) {
            return false;
        }
        // Both rows are cleared before either is refilled, so a card can never end up in both
        // rows.
        shape.rowSlots(x).forEach(pos -> deck.setCard(pos, null));
        shape.rowSlots(y).forEach(pos -> deck.setCard(pos, null));
        fillRow(deck, shape, x, rowY); // Y's cards now sit in row x
        fillRow(deck, shape, y, rowX); // X's cards now sit in row y
        return true;
    }

    /**
     * Total deck quality: each stat row adds its {@link DeckRows.Row#total()} divided by the value of a
     * top-tier card of that stat at this level. Resource rows add nothing.
     */
    private static double score(CardDeck deck, int level) {
        double quality = 0;
        for (DeckRows.Row row : DeckRows.rows(deck, level)) {
            if (row.key() == null || !row.key().isStat()) {
                continue; // only stat rows count
            }
            // Normalises by the value a top-tier card of this stat has at this level, so stats on
            // different scales can be compared.
            double characterValue = DeckCardValues.cardBase(row.key().id(), ModConfigs.DECK_RULES.getTopTier(), level);
            // Rows whose reference value is not positive are skipped rather than divided by zero
            // or a negative.
            if (characterValue > 0) {
                // Example: a row total of 30 against a reference value of 10 adds 3.0 to the
                // score.
                quality += row.total() / characterValue;
            }
        }
        return quality;
    }

}
