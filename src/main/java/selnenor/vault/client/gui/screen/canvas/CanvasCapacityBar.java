package selnenor.vault.client.gui.screen.canvas;

import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.util.color.ColorUtil;

/**
 * A capacity bar: an outlined dark track with bevel-shaded used segments.
 */
public final class CanvasCapacityBar {

    private CanvasCapacityBar() {
    }

    public static final int OUTLINE_RGB = 0;
    public static final int EMPTY_RGB = 0x2B2B2B;
    public static final int USED_RGB = 0x8B8B8B;
    public static final int HIGHLIGHT_RGB = 0xFFFFFF;

    private static final float BRIGHTEN = 0.35F;
    private static final float SHADE = 0.30F;
    private static final float DIVIDER_ALPHA = 0.6F;

    /** The track: the outline rect, then the inset empty fill. */
    public static void track(OptionsCanvas canvas, float x, float y, float width, float height) {
        track(canvas, x, y, width, height, OUTLINE_RGB);
    }

    /** The same track with a caller-chosen outline color. */
    public static void track(OptionsCanvas canvas, float x, float y, float width, float height, int outlineRgb) {
        // The outline goes first; the empty fill, inset by 1 px, leaves a 1px border around it.
        canvas.fill(x, y, width, height, outlineRgb);
        canvas.fill(x + 1, y + 1, width - 2, height - 2, EMPTY_RGB);
    }

    /** One used segment bevel-shaded from {@code rgb}, brightened when {@code lit}, with a divider
     * line at its left edge when {@code divider} unless it starts at the bar's edge. */
    public static void segment(OptionsCanvas canvas, int rgb, float from, float to, float top, float height,
            boolean lit, boolean divider, float barX) {
        // A lit segment starts from a 35% mix toward white, and its top line mixes another 35%
        // toward white from that base.
        int base = lit ? ColorUtil.mixRgb(rgb, HIGHLIGHT_RGB, BRIGHTEN) : rgb;
        canvas.fill(from, top, to - from, height, base);
        canvas.fill(from, top, to - from, 1, ColorUtil.mixRgb(base, HIGHLIGHT_RGB, BRIGHTEN));
        // Bottom line: the base mixed 30% toward the outline color, black by default.
        canvas.fill(from, top + height - 1, to - from, 1, ColorUtil.mixRgb(base, OUTLINE_RGB, SHADE));
        // No divider when the segment starts within 1 px of barX, where the outline already edges
        // it.
        if (divider && from > barX + 1) {
            canvas.fill(from, top, 1, height, OUTLINE_RGB, DIVIDER_ALPHA);
        }
    }

    /** The x just past {@code points} of {@code total} inside the {@code innerWidth} span starting at
     * {@code innerX}. */
    public static float edge(int points, int total, float innerX, float innerWidth) {
        // Rounded to whole pixels, and a total of 0 is treated as 1. For example, 3 of 8 in 100 px
        // gives innerX + 38 (37.5 rounded).
        return innerX + Math.round(points * innerWidth / Math.max(1, total));
    }
}
