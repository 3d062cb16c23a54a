package selnenor.vault.client.gui.screen.canvas;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Left-edge tab column: one tab per entry, the selected one drawn wider and further left.
 * Closed tabs use the disabled tab sprite and a dimmed icon.
 */
public final class CanvasSideTabs {

    /** One tab. */
    public record Tab(String id, boolean open, IconDrawer icon, Supplier<List<Component>> tooltip) {
    }

    /** Draws a tab's icon at the given origin. */
    @FunctionalInterface
    public interface IconDrawer {

        void draw(OptionsCanvas canvas, float x, float y);
    }

    /** Hit id of the tab for a tab id. */
    public static String hitId(String id) {
        return "tab:" + id;
    }

    public static final int FIRST_Y = 5;
    public static final int SPACING = 30;
    private static final int X = -24;
    public static final int REACH = 28;
    private static final int SELECTED_X = -28;
    private static final int WIDTH = 24;
    private static final int SELECTED_WIDTH = 31;
    private static final int HEIGHT = 28;
    private static final int ICON_X = -20; // tab origin + 4
    private static final int ICON_Y = 6;
    private static final float LOCKED_ICON_OPACITY = 0.35f;

    private CanvasSideTabs() {
    }

    /** Top y of the tab at {@code index}. */
    public static float tabY(int index) {
        // Index 2 sits at 5 + 60 = 65.
        return FIRST_Y + index * SPACING;
    }

    /** Draws the column, selected tab on top; hovering a parked open tab slides its icon 1 px left. */
    public static void draw(
            OptionsCanvas canvas,
            OptionsInput input,
            GreedScreenEffects fx,
            List<Tab> tabs,
            int selected,
            IntConsumer onClick,
            long now) {
        // The selected tab is drawn last so its wider sprite overlaps its neighbours. An
        // out-of-range selected, such as -1, draws every tab unselected.
        for (int i = 0; i < tabs.size(); i++) {
            if (i != selected) drawTab(canvas, input, fx, tabs.get(i), i, false, onClick, now);
        }
        if (selected >= 0 && selected < tabs.size()) {
            drawTab(canvas, input, fx, tabs.get(selected), selected, true, onClick, now);
        }
    }

    private static void drawTab(
            OptionsCanvas canvas,
            OptionsInput input,
            GreedScreenEffects fx,
            Tab tab,
            int index,
            boolean selected,
            IntConsumer onClick,
            long now) {
        String id = hitId(tab.id());
        float y = tabY(index);
        // Shake moves only the sprite; the hit area below uses the unshaken x.
        float x = (selected ? SELECTED_X : X) + fx.shakeOffset(id, now);
        boolean hovered = input.isHovered(id);

        canvas.sprite(
                !tab.open() ? ScreenTextures.TAB_BACKGROUND_LEFT_DISABLED
                        : selected ? ScreenTextures.TAB_BACKGROUND_LEFT_SELECTED
                        : ScreenTextures.TAB_BACKGROUND_LEFT,
                x,
                y);
        // Icon x is the same for selected and unselected tabs. Only open, unselected tabs nudge on
        // hover.
        float iconX = ICON_X + (hovered && !selected && tab.open() ? -1 : 0);
        // A closed tab still registers its hit area, click and tooltip; open only changes the
        // sprite and icon opacity.
        canvas.pushOpacity(tab.open() ? 1f : LOCKED_ICON_OPACITY);
        tab.icon().draw(canvas, iconX, y + ICON_Y);
        canvas.popOpacity();
        // hit area spans the full tab width
        input.hit(canvas, id, selected ? SELECTED_X : X, y, selected ? SELECTED_WIDTH : WIDTH, HEIGHT)
                .onClick(() -> onClick.accept(index))
                .tooltip(tab.tooltip());
    }
}
