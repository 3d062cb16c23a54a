package selnenor.vault.client.gui.screen.canvas;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;

/**
 * The NEW badge sprite, bobbing up and down by a whole pixel over time.
 */
public final class CanvasNewBadge {
    public static final int WIDTH = 23;
    public static final int HEIGHT = 10;
    private static final double BOB_MS = 160;

    private CanvasNewBadge() {
    }

    /** Whether NEW badges are drawn at all; screens may hide them all at once. */
    private static boolean shown = true;

    public static boolean isShown() {
        return shown;
    }

    public static void setShown(boolean shown) {
        CanvasNewBadge.shown = shown;
    }

    /**
     * @param x   the badge's left edge
     * @param y   the badge's resting top edge, which the bob moves around
     * @param now the current time in milliseconds, driving the bob
     */
    public static void draw(OptionsCanvas canvas, float x, float y, long now) {
        // Rounding the sine gives an offset of only −1, 0 or 1, so the badge moves by whole
        // pixels. One full cycle takes 2π × 160 ≈ 1005 ms.
        canvas.sprite(ScreenTextures.NEW_BADGE, x, y + Math.round(Math.sin(now / BOB_MS)));
    }
}
