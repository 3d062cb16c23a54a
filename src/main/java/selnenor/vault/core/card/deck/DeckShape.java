/*
 * Builds read-only deck shapes from the deck rules config: each shape is stored as, for each row
 * index (a position's y), the list of columns (its x) that hold slots. from() picks the layout
 * reader when a layout is given and otherwise places row lengths by their align; both validate,
 * and a bad entry throws an IllegalStateException. of and all rebuild shapes from the config on
 * every call, so a bad entry throws at lookup rather than giving empty. The instance methods then
 * answer slot questions from columns alone, and the grid helpers number positions on a square grid
 * WIDEST_ROW wide.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.config.card.DeckRulesConfig;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

/**
 * The shape a deck is laid out on, read from the card/deck_rules config.
 *
 * A shape is given either as row lengths with an optional align, or as a
 * layout of rows drawn with O for a slot and X for no slot.
 *
 * @param id      The shape's id in the config
 *
 * @param name    What the shape is called
 *
 * @param look    The shape's look
 *
 * @param columns For each row, the columns the row has a slot at - a straight
 *                row is [0, 1, 2] and an indented one [1, 2, 3], and a row may
 *                skip columns
 *
 * @param perk    What making this deck gives, null when it gives nothing
 */
public record DeckShape (String id, String name, String look, List<List<Integer>> columns, @Nullable DeckPerk perk) {

    /** The most slots a row may have. */
    public static final int WIDEST_ROW = 7;

    /** The most rows a shape may have. */
    public static final int MOST_ROWS = 8;

    /** The squares of the full grid. */
    public static final int GRID_SLOTS = WIDEST_ROW * MOST_ROWS;

    /** A slot, in a layout. */
    private static final char SLOT = 'O';

    /** No slot, in a layout. */
    private static final char NO_SLOT = 'X';


    /** The shape of that id in the config. */
    public static Optional<DeckShape> of(String id) {
        // An id the config lacks gives empty, but a present entry that fails validation throws.
        return ModConfigs.DECK_RULES.getShape(id).map(DeckShape::from);
    }

    /**
     * The shape the config names as the default; fails when the config has no
     * shape of that id.
     */
    public static DeckShape defaultShape() {
        // The id is read twice, once for the lookup and once for the message.
        return of(ModConfigs.DECK_RULES.getDefaultShape())
            .orElseThrow(() -> new IllegalStateException("card/deck_rules has no shape " + ModConfigs.DECK_RULES.getDefaultShape()));
    }

    public static List<DeckShape> all() {
        // A single invalid shape makes the whole call throw.
        return ModConfigs.DECK_RULES.getShapes().stream().map(DeckShape::from).toList();
    }

    private static DeckShape from(DeckRulesConfig.Shape shape) {
        // A layout takes priority; if rows or align are set beside it, columnsOfLayout refuses the
        // shape.
        List<List<Integer>> columns = shape.getLayout() != null ? columnsOfLayout(shape) : columnsOfRows(shape);

        // A layout of only empty rows is already refused, but a layout may still hold some empty
        // rows, and these count towards the row limit.
        if (columns.isEmpty() || columns.size() > MOST_ROWS)
            throw new IllegalStateException("Deck shape " + shape.getId() + " has " + columns.size() + " rows, it may have 1 to " + MOST_ROWS);

        // A shape without a perk stores null, which deckPerk turns back into empty.
        return new DeckShape(shape.getId(), shape.getName(), shape.getLook(), columns, DeckPerk.of(shape.getId(), shape.getPerk()).orElse(null));
    }

    /**
     * The columns of a shape given as row lengths, placed by its align.
     */
    private static List<List<Integer>> columnsOfRows(DeckRulesConfig.Shape shape) {
        // Every length must be 1 to WIDEST_ROW, so a row from this path always has at least one
        // slot.
        List<Integer> rows = shape.getRows();
        if (rows == null)
            throw new IllegalStateException("Deck shape " + shape.getId() + " needs rows or a layout");

        for (int length : rows) {
            if (length < 1 || length > WIDEST_ROW)
                throw new IllegalStateException("Deck shape " + shape.getId() + " has a row of " + length);
        }

        List<Integer> starts = startsOf(shape.getId(), rows, shape.getAlign());

        List<List<Integer>> columns = new ArrayList<>(rows.size());
        for (int row = 0; row < rows.size(); row++) {
            // Example: rows [3, 5] with align "CL" start at 2 and 0, giving columns [2, 3, 4] and
            // [0, 1, 2, 3, 4].
            columns.add(IntStream.range(starts.get(row), starts.get(row) + rows.get(row)).boxed().toList());
        }

        return List.copyOf(columns);
    }

    /**
     * The columns of a shape given as a layout.
     *
     * Each layout row is a line of squares, column 0 on the left; O is a slot,
     * X is not, and anything else is refused. A layout may not be combined
     * with rows or align.
     */
    private static List<List<Integer>> columnsOfLayout(DeckRulesConfig.Shape shape) {
        if (shape.getRows() != null || shape.getAlign() != null)
            throw new IllegalStateException("Deck shape " + shape.getId() + " has a layout and rows or align, give it one or the other");

        List<List<Integer>> columns = new ArrayList<>();
        for (String row : shape.getLayout()) {
            if (row.length() > WIDEST_ROW)
                throw new IllegalStateException("Deck shape " + shape.getId() + " has a layout row wider than "
                    + WIDEST_ROW + ": " + row);

            List<Integer> slots = new ArrayList<>();
            for (int x = 0; x < row.length(); x++) {
                // Lower-case letters are accepted. Example: "xOOx" gives [1, 2], and an empty
                // string gives a row with no slots.
                char cell = Character.toUpperCase(row.charAt(x));
                if (cell == SLOT)
                    slots.add(x);
                else if (cell != NO_SLOT)
                    throw new IllegalStateException("Deck shape " + shape.getId() + " layout may only use "
                        + SLOT + " and " + NO_SLOT + ": " + row);
            }

            columns.add(List.copyOf(slots));
        }

        // At least one row must have a slot.
        if (columns.stream().allMatch(List::isEmpty))
            throw new IllegalStateException("Deck shape " + shape.getId() + " has a layout with no slot");

        return List.copyOf(columns);
    }

    /**
     * The column each row starts at: one letter of the align per row, L, R or
     * C, and every row at column 0 when there is no align.
     */
    private static List<Integer> startsOf(String shapeId, List<Integer> rows, String align) {
        // Without an align every row starts at column 0, so rows come out left-aligned.
        if (align == null || align.isEmpty())
            return rows.stream().map(length -> 0).toList();

        if (align.length() != rows.size())
            throw new IllegalStateException("Deck shape " + shapeId + " has " + rows.size()
                + " rows but align \"" + align + "\" names " + align.length());

        List<Integer> starts = new ArrayList<>(rows.size());
        for (int row = 0; row < rows.size(); row++) {
            // room is at least 0, because columnsOfRows has already capped lengths at WIDEST_ROW.
            int room = WIDEST_ROW - rows.get(row);
            starts.add(switch (align.toUpperCase(Locale.ROOT).charAt(row)) {
                case 'L' -> 0;
                // Centring rounds down: a row of 4 has room 3 and starts at 1, spanning columns 1
                // to 4.
                case 'C' -> room / 2;
                case 'R' -> room;
                default -> throw new IllegalStateException("Deck shape " + shapeId + " align \""
                    + align + "\" may only use L, R and C");
            });
        }

        return List.copyOf(starts);
    }

    /** The slot's square in the full grid, counted row by row. */
    public static int gridIndex(CardPos pos) { return pos.x + pos.y * WIDEST_ROW; }

    /** The position of a square of the full grid. */
    public static CardPos gridPos(int index) { return new CardPos(index % WIDEST_ROW, index / WIDEST_ROW); }

    public int rowCount() { return columns.size(); }

    /**
     * A row outside the shape has length 0.
     */
    public int rowLength(int row) { return row >= 0 && row < columns.size() ? columns.get(row).size() : 0; }

    /**
     * Counts slots, not span: a row [0, 6] counts as 2.
     */
    public int widestRow() { return columns.stream().mapToInt(List::size).max().orElse(0); }

    /** The columns the shape spans, indents and gaps counted. */
    public int width() {
        // Example: rows [1, 2, 3] and [0, 2] give 4, the last column plus one, so leading indents
        // count.
        return columns.stream().filter(row -> !row.isEmpty())
            .mapToInt(row -> row.get(row.size() - 1) + 1).max().orElse(0);
    }

    /** Whether any row starts past column 0. */
    public boolean isStaggered() {
        // Empty rows are ignored.
        return columns.stream().filter(row -> !row.isEmpty()).anyMatch(row -> row.get(0) != 0);
    }

    /** Whether any row skips a column between its first and last slot. */
    public boolean hasGaps() {
        // Example: [0, 2] spans 3 columns but has 2 slots, so it has a gap.
        return columns.stream().filter(row -> !row.isEmpty())
            .anyMatch(row -> row.get(row.size() - 1) - row.get(0) + 1 != row.size());
    }

    /** What making a deck in this shape gives, empty when it gives nothing. */
    public Optional<DeckPerk> deckPerk() { return Optional.ofNullable(perk); }

    /**
     * The total of slots across all rows.
     */
    public int slotCount() { return columns.stream().mapToInt(List::size).sum(); }

    /**
     * The rows in words, such as "2 rows of 4, 1 row of 3".
     */
    public String rowsText() {
        // LinkedHashMap keeps lengths in first-seen order, so rows [4, 3, 4] give "2 rows of 4, 1
        // row of 3"; empty rows are left out.
        Map<Integer, Integer> rowsByLength = new LinkedHashMap<>();
        for (int row = 0; row < rowCount(); row++) {
            if (rowLength(row) > 0)
                rowsByLength.merge(rowLength(row), 1, Integer::sum);
        }

        List<String> parts = new ArrayList<>();
        rowsByLength.forEach((length, count) -> parts.add(count + (count == 1 ? " row of " : " rows of ") + length));
        return String.join(", ", parts);
    }

    public boolean contains(CardPos pos) {
        // Out-of-range rows give false rather than throwing.
        return pos.y >= 0 && pos.y < columns.size() && columns.get(pos.y).contains(pos.x);
    }

    public List<CardPos> slots() {
        // Slots come row by row, and each row in ascending column order.
        List<CardPos> slots = new ArrayList<>(slotCount());
        for (int row = 0; row < columns.size(); row++)
            slots.addAll(rowSlots(row));

        return slots;
    }

    public List<CardPos> rowSlots(int row) {
        if (row < 0 || row >= columns.size())
            return List.of();

        // A row outside the shape gives no slots, so callers may loop past the last row safely.
        return columns.get(row).stream().map(column -> new CardPos(column, row)).toList();
    }

}
