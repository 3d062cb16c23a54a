/*
 * Static layout helpers for station screens. Integer formulas size and place a window with a 40px
 * left margin and a 29px top band, and one strip rectangle is derived from the slot positions. Tab
 * drawing is split into two passes: callers draw the unselected tabs, then the window, then the
 * selected tab, so the selected tab overlaps the window edge. Every slot-strip helper goes through
 * slotStripBounds, which throws on an empty slot list.
 */
package selnenor.vault.client.gui.screen.canvas;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Shared frame geometry for station screens: the size formulas, the window anchor, the slot strip
 * and its hit check, and the tab row drawn behind and over the window.
 */
public final class CanvasStationFrame {
    private CanvasStationFrame() {}

    /** Fit width for a window plus what sits beside it. */
    public static int fitWidth(int windowWidth, int besideWindow) {
        // 40px are reserved left of the window.
        return 40 + windowWidth + besideWindow;
    }

    /** Fit height for a window. */
    public static int fitHeight(int windowHeight) {
        return 29 + windowHeight;
    }

    /** The window inside a {@linkplain #fitWidth fit}: centred, kept at least 40px from the left. */
    public static int windowLeft(int screenWidth, int fitWidth) {
        int windowAndPanel = fitWidth - 40;
        // Centres the window plus what sits beside it, but never closer than 40px to the left. For
        // example, screen 400 and fit 300 give (400 - 260) / 2 = 70.
        return Math.max(40, Math.round((screenWidth - windowAndPanel) / 2f));
    }

    /** A dock's window-local Y: 2px under the slot strip, moved 4px up. */
    public static float dockWindowYBelow(List<Slot> slotStrip) {
        // For example, a strip bottom of 100 gives 98.
        return slotStripBounds(slotStrip).bottom() + 2f - 4f;
    }

    /** Draws the backdrop behind the slot strip. */
    public static void drawSlotStrip(OptionsCanvas canvas, List<Slot> slots) {
        StripBounds s = slotStripBounds(slots);
        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, s.x(), s.y(), s.width(), s.height());
    }

    /** Whether a window-space point lies on the slot strip (or the pad around it). */
    public static boolean slotStripContains(List<Slot> slots, double windowX, double windowY) {
        return slotStripBounds(slots).contains(windowX, windowY);
    }

    /** The {@linkplain #drawSlotStrip strip}'s rect, derived from the slots themselves. */
    public record StripBounds(float x, float y, float width, float height) {
        float bottom() {
            return y + height;
        }

        boolean contains(double px, double py) {
            // The bounds are half-open, so the right and bottom edges are outside.
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    private static StripBounds slotStripBounds(List<Slot> slots) {
        // An empty list has no bounds, so it fails at once instead of producing sentinel extremes.
        if (slots.isEmpty()) throw new IllegalArgumentException("A slot strip needs at least one slot");
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (Slot slot : slots) {
            // Only the smallest x is used and the width is fixed, so the strip fits one column of
            // slots.
            minX = Math.min(minX, slot.f_40220_);
            minY = Math.min(minY, slot.f_40221_);
            maxY = Math.max(maxY, slot.f_40221_);
        }
        // -1 reaches the slot cell's edge and -7 adds padding. For example, slots at y 8 and 44
        // give top 0 and bottom 44 - 1 + 18 + 7 = 68.
        float left = minX - 1 - 7;
        float top = minY - 1 - 7;
        float bottom = maxY - 1 + 18 + 7;
        return new StripBounds(left, top, 36f, bottom - top);
    }

    /** The window inside a {@linkplain #fitHeight fit}, centred and dropped 14px, at least 29px down. */
    public static int windowTop(int screenHeight, int windowHeight) {
        // For example, screen 300 and window 200 give 50 + 14 = 64; small screens clamp to 29.
        return Math.max(
                29,
                Math.round((screenHeight - windowHeight) / 2f) + 14);
    }

    /** Paints the unselected tabs; called before the window so they sit behind it. */
    public static void drawTabsBehindWindow(
            OptionsCanvas canvas,
            OptionsInput input,
            GreedScreenEffects effects,
            List<Tab> tabs,
            int selected,
            float windowHeight,
            long now) {
        for (int i = 0; i < tabs.size(); i++) {
            if (i != selected) {
                drawTab(canvas, input, effects, tabs.get(i), i, false, windowHeight, now);
            }
        }
    }

    /** Paints the selected tab; called after the window so it sits over it. */
    public static void drawSelectedTab(
            OptionsCanvas canvas,
            OptionsInput input,
            GreedScreenEffects effects,
            List<Tab> tabs,
            int selected,
            float windowHeight,
            long now) {
        // selected must be a valid index into tabs, because List.get throws otherwise.
        drawTab(canvas, input, effects, tabs.get(selected), selected, true, windowHeight, now);
    }

    /** A tab's hit id, icon, click action and tooltip. */
    public record Tab(String hitId, ItemStack icon, Runnable onClick, Supplier<List<Component>> tooltip) {}

    private static void drawTab(
            OptionsCanvas canvas,
            OptionsInput input,
            GreedScreenEffects effects,
            Tab tab,
            int index,
            boolean selected,
            float windowHeight,
            long now) {
        // Only x shakes. Every tab sits on the window's top edge, placed from windowHeight.
        CanvasTopTabs.draw(
                canvas,
                input,
                tab.hitId(),
                CanvasTopTabs.columnX(index) + effects.shakeOffset(tab.hitId(), now),
                CanvasTopTabs.edgeY(CanvasTopTabs.Edge.TOP, windowHeight),
                CanvasTopTabs.Edge.TOP,
                index,
                selected,
                tab.icon(),
                tab.onClick(),
                tab.tooltip());
    }

    public static final int OPEN_SHIFT_DOWN = 6 + 8;
}
