package selnenor.vault.client.gui.screen.canvas;

import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The creative-inventory tab sprites ({@code gui/container/creative_inventory/tabs.png}),
 * rendered as columns attached to a window edge — the TOP variant above the window, the BOTTOM
 * variant overlapping the window's bottom edge.
 *
 * <p>Unselected tabs nudge their icon 1 px outward on hover; selected tabs stay put.
 */
public final class CanvasTopTabs {

    public enum Edge {
        TOP,
        BOTTOM
    }

    public static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/gui/container/creative_inventory/tabs.png");
    public static final int TEXTURE_SIZE = 256;

    /** Drawn sprite size per tab cell: 28 px columns, 32 px art. */
    public static final int WIDTH = 28;
    public static final int HEIGHT = 32;
    /** Hit band height per tab. */
    public static final int HIT_HEIGHT = 28;
    /** Column pitch. */
    public static final int PITCH = 29;
    /** How far bottom tabs overlap the window's bottom edge. */
    public static final int BOTTOM_OVERLAP = 4;
    /** Room a top tab needs above the window. */
    public static final int ROOM_ABOVE = 29;

    // sprite rows: TOP unselected y=0, selected y=32; BOTTOM unselected y=64, selected y=96
    private static final int ICON_X = 6; // cell origin +6 on both variants
    private static final int ICON_TOP_Y = 9;
    private static final int ICON_BOTTOM_Y = 7;
    private static final int HOVER_LIFT = 1;

    private CanvasTopTabs() {
    }

    /** X of a tab column relative to the window. */
    public static float columnX(int column) {
        // Column 3 sits at 87: 28-wide cells with a 1-unit gap.
        return column * PITCH;
    }

    /** Tab y relative to the window for the given edge. */
    public static float edgeY(Edge edge, float windowHeight) {
        // A top tab's 28-unit hit band ends at the window's top. Its 32-unit sprite runs 4 units
        // over the window.
        return edge == Edge.TOP ? -HIT_HEIGHT : windowHeight - BOTTOM_OVERLAP;
    }

    /** Draws one tab sprite with its icon and registers its hit area. */
    public static void draw(
            OptionsCanvas canvas,
            OptionsInput input,
            String id,
            float x,
            float y,
            Edge edge,
            int column,
            boolean selected,
            ItemStack icon,
            Runnable onClick,
            Supplier<List<Component>> tooltip) {
        boolean top = edge == Edge.TOP;
        // A selected bottom tab uses row 96. The sprite x is column * 28, so the column picks the
        // art as well as the position.
        int row = (top ? 0 : 64) + (selected ? HEIGHT : 0);
        canvas.textureRegion(TEXTURE, x, y, column * WIDTH, row, WIDTH, HEIGHT, TEXTURE_SIZE, TEXTURE_SIZE);
        boolean hovered = !selected && input.isHovered(id);
        // The hover nudge is outward from the window: up for top tabs, down for bottom tabs.
        int lift = hovered ? (top ? -HOVER_LIFT : HOVER_LIFT) : 0;
        canvas.item(icon, x + ICON_X, y + (top ? ICON_TOP_Y : ICON_BOTTOM_Y) + lift, 16);
        // the hit band skips the part of a bottom tab that overlaps the window
        input.hit(canvas, id, x, top ? y : y + (HEIGHT - HIT_HEIGHT), WIDTH, HIT_HEIGHT)
                .onClick(onClick).tooltip(tooltip);
    }
}
