/*
 * Works out a deck's rows each time it is asked, from the cards in its slots and the shape its
 * shape id names in the config; no row state is kept between calls. Every question starts from
 * rowKey, which reads a row's key off rowCards: placement refusals, row totals, resource drops,
 * core-line progress and attributes all build on it. rows() first keeps only the met stat core
 * lines, then row() values each stat row card by card through worth(), adds the line factor on the
 * summed base, caps the sum and converts it. attributes() gathers stat row totals, ability row
 * card attributes and the shape's perk, then merges them. When the shape id has no config entry,
 * the list methods return empty lists and refusal gives NOT_A_SLOT.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.CardStatValues;
import selnenor.vault.core.card.deck.CoreRequirement.Progress;
import selnenor.vault.core.card.modifier.card.TaskLootCardModifier;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Reads a deck's rows, and decides where a card may go.
 *
 * A row is a line across a shape, and which stat, ability or resource it gives
 * is never stored: it is read off the cards on it, so placing, removing or
 * moving a card changes the rows at once.
 *
 * Everything here is a read.
 */
public final class DeckRows {

    /**
     * Why a card may not be set into a slot.
     *
     * <ul>
     *     <li>{@link #NOT_A_SLOT} - this deck's shape has no slot there</li>
     *     <li>{@link #NO_ROW} - the card gives no row key, so there is no row
     *     it could join</li>
     *     <li>{@link #ROW_IS_OTHER} - that row already has a different key</li>
     *     <li>{@link #ALREADY_HAS_ROW} - the card's key already has another row
     *     on the deck</li>
     * </ul>
     */
    public enum Refusal {
        NOT_A_SLOT, NO_ROW, ROW_IS_OTHER, ALREADY_HAS_ROW;
    }

    // A refused placement, with the key of the row in the way for ROW_IS_OTHER and ALREADY_HAS_ROW
    public record Placement (Refusal refusal, @Nullable DeckRowKey key) {

        /**
         * wanted is read only for ALREADY_HAS_ROW and key only for ROW_IS_OTHER, and a null in the
         * one that is read throws. refusal fills key for both cases, and for ALREADY_HAS_ROW it
         * holds the card's own key, so passing placement.key() as wanted works.
         */
        public String text(@Nullable DeckRowKey wanted) { return switch (refusal) {
            case NOT_A_SLOT -> "This deck has no slot there";
            case NO_ROW -> "This card has no row in a deck";
            case ROW_IS_OTHER -> "This row is " + Objects.requireNonNull(key).displayName();
            case ALREADY_HAS_ROW -> Objects.requireNonNull(wanted).displayName() + " already has a row";
        }; }
    }

    /**
     * One card's arithmetic, written out.
     *
     * @param pos      The slot
     *
     * @param card     The card
     *
     * @param base     Its worth before anything is added
     *
     * @param foil     The foil bonus on it - zero when it is not foil
     *
     * @param link     The link bonus from the deck around it - zero without a deck
     *
     * @param colour   The bonus from this deck's core for the card's colour
     *
     * @param value    What the card counts for in its row - base multiplied up by
     *                 the foil, link and colour bonuses
     */
    public record CardWorth (CardPos pos, Card card, double base, double foil, double link, double colour, double value) {}

    /**
     * A row of the deck, with the slots it has and the cards in it.
     *
     * @param key     The stat, ability or resource the row gives, null when no
     *                card on it gives one
     *
     * @param total   What the row is worth: for a stat row its capped value with
     *                the core line applied, for any other row its card count
     */
    public record Row (int index, List<CardPos> slots, @Nullable DeckRowKey key, List<CardWorth> worths, int cardCount, double total, @Nullable CoreLine.Kind rank, double factor, @Nullable Card sample) {

        /**
         * A row whose slots hold only keyless cards is also empty, even though it has cards in it.
         */
        public boolean isEmpty() { return key == null; }
    }

    /**
     * A line of the deck's core, and whether it counts yet.
     *
     * A line without {@link #progress()} has no requirement and always counts.
     */
    public record LineState (CoreLine line, @Nullable CoreRequirement.Progress progress, double factor) {

        /**
         * An unmet line still keeps its factor; rows() is what drops it by checking this.
         */
        public boolean met() { return progress == null || progress.met(); }
    }

    /**
     * A card of loot the deck drops.
     *
     * @param modifier The loot the card drops
     *
     * @param tier     The card's own tier, which picks how much it drops
     */
    public record ResourceCard (TaskLootCardModifier modifier, int tier) {

        // The amount comes from this card's own tier.
        public Component incomeLine(float requirementModifier) {
            // A tier with no entry in the counts gives an amount of 0, and the line is still built
            // with it.
            int amount = CardEntry.getForTier(modifier.getCounts(), tier).orElse(0);
            return modifier.incomeLine(amount, requirementModifier);
        }
    }

    /**
     * A row of resource cards on the deck.
     *
     * @param index   Which row of the deck it is
     *
     * @param key     The row's key, never null
     *
     * @param cards   What the row drops
     */
    public record ResourceRow (int index, DeckRowKey key, List<ResourceCard> cards) {}

    private DeckRows() {}

    /**
     * The shape a deck is laid on, read from the config by the deck's shape id.
     */
    public static Optional<DeckShape> shapeOf(CardDeck deck) { return DeckShape.of(deck.getShape()); }

    /**
     * The cards in a row, in the order of its slots.
     *
     * @param except A slot whose card is left out, such as the one a card is
     *               about to be set into.
     */
    public static List<Card> rowCards(CardDeck deck, DeckShape shape, int row, @Nullable CardPos except) {
        // Cards come in the order of shape.rowSlots, which is ascending column. A null except
        // equals no position, so nothing is left out.
        List<Card> cards = new ArrayList<>();
        for (CardPos pos : shape.rowSlots(row))
            if (!pos.equals(except))
                deck.getCard(pos).ifPresent(cards::add);

        return cards;
    }

    /**
     * The key a row is a row of, read off the cards on it.
     *
     * Nothing records it, so taking a row's cards out takes the row with them.
     */
    public static Optional<DeckRowKey> rowKey(CardDeck deck, DeckShape shape, int row, @Nullable CardPos except) {
        // The first card on the row that gives a key decides it
        for (Card card : rowCards(deck, shape, row, except)) {
            // Later cards with a different key are not looked at here. Only refusal's ROW_IS_OTHER
            // check stops a row from mixing keys, and row() skips any card that does not match.
            Optional<DeckRowKey> key = DeckRowKey.of(card);
            if (key.isPresent())
                return key;
        }

        return Optional.empty();
    }

    /**
     * The full colour columns of a deck: columns of at least two slots where
     * every slot holds a card with a colour, and all those colours match.
     *
     * @return The shared colour of each such column, by column.
     */
    public static Map<Integer, CardEntry.Color> fullColourColumns(CardDeck deck, DeckShape shape) {
        // A column is every slot sharing an x value, across all rows, even when rows between them
        // have no slot there. The TreeMap walks columns in ascending x.
        Map<Integer, List<CardPos>> columns = new java.util.TreeMap<>();
        for (CardPos pos : shape.slots())
            columns.computeIfAbsent(pos.x, column -> new ArrayList<>()).add(pos);

        Map<Integer, CardEntry.Color> full = new java.util.TreeMap<>();

        // Example: a column of three slots holding red, red, red counts as red; red, blue, red
        // does not; an empty slot or a colourless card ends the column, because the return only
        // leaves this lambda, like a continue.
        columns.forEach((column, slots) -> {
            // A column of a single slot never counts
            if (slots.size() < 2)
                return;

            Set<CardEntry.Color> colours = new HashSet<>();
            for (CardPos pos : slots) {
                Card card = deck.getCard(pos).orElse(null);
                if (card == null || card.getFirstColor() == null)
                    return;

                colours.add(card.getFirstColor());
            }

            if (colours.size() == 1)
                full.put(column, colours.iterator().next());
        });

        return full;
    }

    /**
     * Why a card may not be set into a slot, or empty when it may.
     *
     * A stat or ability key may have only one row on the deck; resource rows
     * may repeat.
     */
    public static Optional<Placement> refusal(CardDeck deck, CardPos pos, Card card) {
        // The checks run in a fixed order: the slot exists, the card has a key, the row's current
        // key, then whether the key is unique across the deck.
        Optional<DeckShape> shape = shapeOf(deck);
        if (shape.isEmpty() || !shape.get().contains(pos))
            return Optional.of(new Placement(Refusal.NOT_A_SLOT, null));

        Optional<DeckRowKey> key = DeckRowKey.of(card);
        if (key.isEmpty())
            return Optional.of(new Placement(Refusal.NO_ROW, null));

        // Leaving out the target slot means the card being replaced does not count. Replacing a
        // row's only keyed card with one of another key is therefore allowed, and the row takes
        // the new key.
        Optional<DeckRowKey> here = rowKey(deck, shape.get(), pos.y, pos);
        // A row that already has the card's key is accepted without the second-row scan, since
        // that key's row is this one.
        if (here.isPresent())
            return here.get().equals(key.get())
                ? Optional.empty()
                : Optional.of(new Placement(Refusal.ROW_IS_OTHER, here.get()));

        // A non-resource key may not start a second row
        if (!key.get().isResource())
            for (int row = 0; row < shape.get().rowCount(); row++)
                if (row != pos.y
                 && rowKey(deck, shape.get(), row, pos).filter(key.get()::equals).isPresent())
                    return Optional.of(new Placement(Refusal.ALREADY_HAS_ROW, key.get()));

        // Reached when the row has no key once the target slot is left out, and either the key is
        // a resource key or no other row carries it.
        return Optional.empty();
    }

    /**
     * True exactly when refusal finds no reason to refuse.
     */
    public static boolean takes(CardDeck deck, CardPos pos, Card card) { return refusal(deck, pos, card).isEmpty(); }

    /**
     * The lines on this deck's core, each with its progress and factor.
     *
     * Lines that are not stat lines have no requirement and a factor of 1.
     */
    public static List<LineState> coreLines(CardDeck deck) {
        // No core or no shape gives an empty list.
        DeckCore core = deck.getCore();
        Optional<DeckShape> shape = shapeOf(deck);
        if (core == null || shape.isEmpty())
            return List.of();

        List<LineState> states = new ArrayList<>();

        for (CoreLine line : core.lines()) {
            // The requirement and attribute of non-stat lines are never read.
            if (!line.kind().isStat()) {
                states.add(new LineState(line, null, 1.0));
                continue;
            }

            // A stat line must have a requirement and an attribute, or requireNonNull throws here
            // and on the next line.
            Progress progress = progress(Objects.requireNonNull(line.requirement()), line, deck, shape.get());
            // The factor depends only on the attribute and the line's kind, not on the progress.
            double factor = DeckCardValues.lineFactor(Objects.requireNonNull(line.attribute()), line.kind());

            states.add(new LineState(line, progress, factor));
        }

        return states;
    }

    /**
     * Gives one Row per shape row, including empty ones, in index order. level only feeds each
     * card's base through worth. The met stat lines are filtered once and shared by every row.
     */
    public static List<Row> rows(CardDeck deck, int level) {
        Optional<DeckShape> shape = shapeOf(deck);
        if (shape.isEmpty())
            return List.of();

        List<LineState> boosts = coreLines(deck).stream()
                .filter(line -> line.line().kind().isStat() && line.met())
                .toList();

        List<Row> rows = new ArrayList<>();
        for (int index = 0; index < shape.get().rowCount(); index++)
            rows.add(row(deck, shape.get(), index, level, boosts));

        return rows;
    }

    private static Row row(CardDeck deck, DeckShape shape, int index, int level, List<LineState> boosts) {
        List<CardPos> slots = shape.rowSlots(index);
        // A null except reads the whole row.
        Optional<DeckRowKey> key = rowKey(deck, shape, index, null);

        List<CardWorth> worths = new ArrayList<>();
        int cardCount = 0;
        Card sample   = null;

        for (CardPos pos : slots) {
            Card card = deck.getCard(pos).orElse(null);

            // Only cards of the row's own key count towards it
            if (card == null || key.isEmpty() || !DeckRowKey.of(card).equals(key)) continue;

            // Only matching cards are counted. sample is the first of them in slot order; it later
            // turns the capped sum into the total, and attributes() builds the stat instance from
            // it.
            cardCount++;
            if (sample == null) sample = card;

            // Only stat rows have a worth per card
            if (key.get().isStat()) worths.add(worth(card, pos, deck, key.get().id(), level));
        }

        // Rows without a stat key count their cards and nothing more
        if (key.isEmpty() || !key.get().isStat())
            return new Row(index, slots, key.orElse(null), worths, cardCount, cardCount, null, 1.0, sample);

        // Example: bases 10 and 20 with foil 0.5 on the first give values 15 and 20, so 35. A met
        // line with factor 1.5 then adds (10 + 20) × 0.5 = 15, making 50, before the cap and
        // rowTotalOf. sample cannot be null there, since the key came from a card on this row, and
        // that card matches it.
        double total = worths.stream().mapToDouble(CardWorth::value).sum();

        String attribute = key.get().id();

        // The strongest met core line for this stat
        Optional<LineState> boost = boosts.stream()
                .filter(line -> attribute.equals(line.line().attribute()))
                .max(Comparator.comparingDouble(LineState::factor));

        // With no met line for this stat, rank stays null and factor 1.0, so no extra is added
        // unless the mystery row case below applies.
        CoreLine.Kind rank = boost.map(line -> line.line().kind()).orElse(null);
        double factor      = boost.map(LineState::factor).orElse(1.0);

        // Without a core line for it, the deck's mystery row counts as legendary
        if (boost.isEmpty() && deck.getMysteryRow() == index) {
            // This applies only when no met line matched, so a real core line always takes
            // priority over the mystery row.
            rank   = CoreLine.Kind.LEGENDARY;
            factor = DeckCardValues.lineFactor(attribute, CoreLine.Kind.LEGENDARY);
        }

        // The line's factor lifts the cards' base worth, not their bonuses
        if (rank != null) total += worths.stream().mapToDouble(CardWorth::base).sum() * (factor - 1.0);

        // Capped for the stat, then turned into the row's total through its sample card
        total = DeckCardValues.rowTotalOf(Objects.requireNonNull(sample), Math.min(total, DeckCardValues.capOf(attribute)));

        return new Row(index, slots, key.get(), worths, cardCount, total, rank, factor, sample);
    }

    /**
     * With a null deck, link and colour are 0, but foil still applies.
     */
    public static CardWorth worth(Card card, CardPos pos, @Nullable CardDeck deck, String attribute, int level) {
        double base  = DeckCardValues.cardBase(attribute, card.getTier(), level);
        double foil  = DeckCardValues.foilBonus(card);

        double link   = deck == null ? 0.0 : DeckLinks.bonus(card, pos, deck);
        double colour = deck == null ? 0.0 : colourBonus(card, deck);

        // The bonuses add before multiplying base: base 10 with foil 0.2, link 0.1 and colour 0.3
        // gives 10 × 1.6 = 16.
        return new CardWorth(pos, card, base, foil, link, colour, base * (1.0 + foil + link + colour));
    }

    /**
     * A card's bonus from the core's colour lines, read off its first colour.
     *
     * Zero when the deck has no core or the card has no colour.
     */
    public static double colourBonus(Card card, CardDeck deck) {
        // Every colour line matching the card's first colour adds its value, so two such lines
        // stack. These lines have no met check.
        DeckCore core = deck.getCore();
        CardEntry.Color colour = card.getFirstColor();
        if (core == null || colour == null)
            return 0.0;

        return core.colourLines().stream()
                .filter(line -> line.colour() == colour)
                .mapToDouble(CoreLine::value)
                .sum();
    }

    /**
     * Every resource row of the deck that holds task loot cards, as the drops.
     */
    public static List<ResourceRow> resourceRows(CardDeck deck) {
        // Rows that are empty, not resource rows, or without loot entries are left out, so an
        // index in the result may skip numbers.
        Optional<DeckShape> shape = shapeOf(deck);
        if (shape.isEmpty())
            return List.of();

        List<ResourceRow> rows = new ArrayList<>();
        for (int index = 0; index < shape.get().rowCount(); index++)
            resourceRow(deck, shape.get(), index).ifPresent(rows::add);

        return rows;
    }

    /** The resource row at an index, when one sits there. */
    public static Optional<ResourceRow> resourceRow(CardDeck deck, int index) {
        // An index outside the shape gives empty rather than reading a row with no slots.
        return shapeOf(deck).filter(shape -> index >= 0 && index < shape.rowCount())
            .flatMap(shape -> resourceRow(deck, shape, index));
    }

    private static Optional<ResourceRow> resourceRow(CardDeck deck, DeckShape shape, int index) {
        Optional<DeckRowKey> key = rowKey(deck, shape, index, null);
        if (key.isEmpty() || !key.get().isResource())
            return Optional.empty();

        List<ResourceCard> cards = new ArrayList<>();
        for (CardPos pos : shape.rowSlots(index)) {
            Card card = deck.getCard(pos).orElse(null);
            // Each TaskLootCardModifier entry adds its own ResourceCard, so a card with two loot
            // entries gives two drops, both at the card's tier.
            if (card == null || !DeckRowKey.of(card).equals(key))
                continue;

            for (CardEntry entry : card.getEntries())
                if (entry.getModifier() instanceof TaskLootCardModifier loot)
                    cards.add(new ResourceCard(loot, card.getTier()));
        }

        // A resource row whose cards carry no loot entries yields no ResourceRow.
        if (cards.isEmpty())
            return Optional.empty();

        return Optional.of(new ResourceRow(index, key.get(), List.copyOf(cards)));
    }

    /** Every drop the deck gives, across all of its resource rows. */
    public static List<ResourceCard> resourceCards(CardDeck deck) {
        // Drops come in row order, then slot order, then entry order.
        return resourceRows(deck).stream().flatMap(row -> row.cards().stream()).toList();
    }

    /**
     * The attributes the deck gives: each stat row's total, the attributes of
     * each ability row's cards, and the shape's perk, merged.
     */
    public static List<VaultGearAttributeInstance<?>> attributes(CardDeck deck, int level) {
        List<VaultGearAttributeInstance<?>> instances = new ArrayList<>();

        for (Row row : rows(deck, level)) {
            // Empty rows are skipped; for a keyed row sample is set too.
            if (row.key() == null || row.sample() == null) continue;

            if (row.key().isStat()) {
                // A stat row gives at most one instance, built from its sample card and capped
                // total; instanceOf may give none.
                DeckCardValues.instanceOf(row.sample(), row.total())
                        .ifPresent(instances::add);
                continue;
            }

            // Every card of an ability row passes on its own attributes
            if (row.key().isAbility())
                for (CardPos pos : row.slots())
                    deck.getCard(pos)
                        .filter(card -> DeckRowKey.of(card).equals(Optional.of(row.key())))
                        .ifPresent(card -> card.getEntries().forEach(entry ->
                            instances.addAll(entry.getModifier().getSnapshotAttributes(card.getTier()))));
        }

        // Added only when the shape has a perk and that perk has a stat attribute; its strength is
        // worked out against this deck.
        shapeOf(deck).flatMap(DeckShape::deckPerk).ifPresent(perk ->
            perk.statAttribute().ifPresent(attribute ->
                instances.add(new VaultGearAttributeInstance<>(attribute, perk.strength(deck)))));

        // Instances from stat rows, ability cards and the perk are merged as one list here.
        return CardStatValues.merge(instances);
    }

    public static int cardCount(CardDeck deck) {
        // Counts every non-null card in the deck's map, whether or not its position is a slot of
        // the current shape.
        return (int) deck.getCards().values().stream().filter(Objects::nonNull).count();
    }

    public static int foilCount(CardDeck deck) {
        return (int) deck.getCards().values().stream()
                .filter(Objects::nonNull)
                .filter(DeckCardValues::isFoil)
                .count();
    }

    /**
     * A linked card counts only when DeckLinks.counted finds something for it at its position.
     */
    public static int linkedCount(CardDeck deck) {
        int count = 0;
        for (Map.Entry<CardPos, Card> entry : deck.getCards().entrySet()) {
            Card card = entry.getValue();
            if (card == null || !DeckLinks.isLinked(card))
                continue;

            if (!DeckLinks.counted(card, entry.getKey(), deck).isEmpty())
                count++;
        }

        return count;
    }

    /**
     * need comes from the requirement except for ROW_COLOUR, which is out of the stat row's
     * length, and RAINBOW, which is out of every colour in CardEntry.Color.
     */
    private static Progress progress(CoreRequirement requirement, CoreLine line, CardDeck deck, DeckShape shape) {
        int need = requirement.need();

        return switch (requirement.type()) {
            case FOIL -> new Progress(foilCount(deck), need, false);
            case MAX_FOIL -> new Progress(foilCount(deck), need, true);
            case LINKED -> new Progress(linkedCount(deck), need, false);
            case COLUMN -> new Progress(fullColourColumns(deck, shape).size(), need, false);
            case ROW_COLOUR -> sharedColourInRowOf(Objects.requireNonNull(line.attribute()), deck, shape);
            case RAINBOW -> new Progress(coloursInRowOf(Objects.requireNonNull(line.attribute()), deck, shape), CardEntry.Color.values().length, false);
        };
    }

    /**
     * The largest number of cards sharing a colour in that stat's row, out of
     * the row's length.
     */
    private static Progress sharedColourInRowOf(String attribute, CardDeck deck, DeckShape shape) {
        // Only the first row with this stat key is read; refusal keeps a stat key to a single row.
        DeckRowKey wanted = new DeckRowKey(DeckRowKey.Kind.STAT, attribute);

        for (int row = 0; row < shape.rowCount(); row++) {
            if (rowKey(deck, shape, row, null).filter(wanted::equals).isEmpty())
                continue;

            Map<CardEntry.Color, Integer> byColour = new EnumMap<>(CardEntry.Color.class);
            rowCards(deck, shape, row, null).forEach(card -> {
                if (card.getFirstColor() != null)
                    byColour.merge(card.getFirstColor(), 1, Integer::sum);
            });

            // Example: a row of 5 slots holding red, red, blue and a colourless card gives 2 out
            // of 5.
            int most = byColour.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            return new Progress(most, shape.rowLength(row), false);
        }

        // With no row for this stat, the progress is 0 out of the default shape's widest row; this
        // throws when the config's default shape id is missing.
        return new Progress(0, DeckShape.defaultShape().widestRow(), false);
    }

    /**
     * How many different colours the cards of that stat's row have between
     * them, read off each card's first colour.
     */
    private static int coloursInRowOf(String attribute, CardDeck deck, DeckShape shape) {
        // Counts distinct first colours of every card in the row, keyed or not, with colourless
        // cards ignored.
        DeckRowKey wanted = new DeckRowKey(DeckRowKey.Kind.STAT, attribute);

        for (int row = 0; row < shape.rowCount(); row++) {
            if (rowKey(deck, shape, row, null).filter(wanted::equals).isEmpty())
                continue;

            Set<CardEntry.Color> colours = EnumSet.noneOf(CardEntry.Color.class);
            rowCards(deck, shape, row, null).forEach(card -> {
                if (card.getFirstColor() != null)
                    colours.add(card.getFirstColor());
            });

            return colours.size();
        }

        // No row for this stat gives 0 colours.
        return 0;
    }

}
