package selnenor.vault.core.card;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

/**
 * Which slots around a card count as its neighbours: the rest of its row or column, the four
 * slots beside it, the four on its corners, all eight around it, or (for a rainbow card) its four
 * sides, or the one slot above, below, left or right of it. Only slots the deck has count.
 */
public enum CardNeighborType {
    ROW("Row"),
    COLUMN("Column"),
    ADJACENT("Adjacent"),
    DIAGONAL("Diagonal"),
    SURROUNDING("Surrounding"),
    RAINBOW("Rainbow"),
    ABOVE("Above"),
    BELOW("Below"),
    LEFT("Left"),
    RIGHT("Right");

    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] CORNERS = {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}};

    private final String text;

    CardNeighborType(String text) {
        this.text = text;
    }

    public MutableComponent getText() {
        return new TextComponent(this.text);
    }

    /**
     * The deck's slots that are this kind of neighbour of the slot, never the slot itself.
     */
    public Set<CardPos> get(CardPos pos, CardDeck deck) {
        Set<CardPos> slots = deck.getSlots();
        Set<CardPos> result = new LinkedHashSet<>();

        switch (this) {
            case ROW -> slots.stream().filter(slot -> slot.y == pos.y && slot.x != pos.x).forEach(result::add);
            case COLUMN -> slots.stream().filter(slot -> slot.x == pos.x && slot.y != pos.y).forEach(result::add);
            case ADJACENT, RAINBOW -> addOffsets(pos, slots, SIDES, result);
            case DIAGONAL -> addOffsets(pos, slots, CORNERS, result);
            case SURROUNDING -> {
                addOffsets(pos, slots, SIDES, result);
                addOffsets(pos, slots, CORNERS, result);
            }
            // Rows count down the deck, so the slot above has the smaller y.
            case ABOVE -> addOffsets(pos, slots, new int[][] {{0, -1}}, result);
            case BELOW -> addOffsets(pos, slots, new int[][] {{0, 1}}, result);
            case LEFT -> addOffsets(pos, slots, new int[][] {{-1, 0}}, result);
            case RIGHT -> addOffsets(pos, slots, new int[][] {{1, 0}}, result);
        }

        return result;
    }

    private static void addOffsets(CardPos pos, Set<CardPos> slots, int[][] offsets, Set<CardPos> result) {
        for (int[] offset : offsets) {
            CardPos other = pos.add(offset[0], offset[1]);

            if (slots.contains(other)) {
                result.add(other);
            }
        }
    }
}
