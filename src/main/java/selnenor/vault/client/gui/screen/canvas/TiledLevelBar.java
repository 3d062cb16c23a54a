package selnenor.vault.client.gui.screen.canvas;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;

import net.minecraft.util.Mth;

/**
 * The vault level bar, drawn as a one column left edge followed by tiled segments taken from the
 * source sprite. The last segment is taken from its own place in the source.
 */
public final class TiledLevelBar {

    /** The bar's height. */
    public static final int HEIGHT = 5;

    /** The width of the left edge column. */
    private static final int LEFT_EDGE = 1;

    /** The size of one tiled segment. */
    private static final int SEGMENT = 10;

    /** Where every segment but the last starts in the source, just past the left edge. */
    private static final int FIRST_SEGMENT_SOURCE_X = 1;

    /** Where the last segment starts in the source. */
    private static final int LAST_SEGMENT_SOURCE_X = 72;

    /** {@link #draw} was not asked to show what the fill gained. */
    private static final float NO_GAIN = -1.0F;

    /**
     * Never instantiated; all members are static.
     */
    private TiledLevelBar() {
    }

    /**
     * The width to lay out for a bar given this much room: the left edge plus a whole number of
     * segments, at least one.
     */
    public static int widthFor(float available) {
        // At least one segment is kept, so the width is never below 11, even when the room is
        // smaller than that.
        int segments = Math.max(1, Mth.m_14143_((available - LEFT_EDGE) / (float) SEGMENT));
        // The width is always LEFT_EDGE plus whole SEGMENTs, for example 3 segments give 31. strip
        // divides the width back into segments on that basis.
        return segments * SEGMENT + LEFT_EDGE;
    }

    /** A bar that has no gain to show. */
    public static void draw(OptionsCanvas canvas, float x, float y, int width, float fill) {
        draw(canvas, x, y, width, fill, NO_GAIN);
    }

    /**
     * Draws a bar filled to {@code fill}, with the part gained since {@code gainedFrom} drawn in
     * the gained-xp texture.
     *
     * @param width      the bar's width, as given by {@link #widthFor}
     * @param gainedFrom where the gain began; a negative value or one not below {@code fill}
     *                   draws the bar plainly
     */
    public static void draw(OptionsCanvas canvas, float x, float y, int width, float fill, float gainedFrom) {
        // The background covers the full width first, so the fill strips are drawn over it.
        strip(canvas, ScreenTextures.VAULT_LEVEL_BAR_BACKGROUND, x, y, width, 0, width);
        // The scaled fill is rounded to a whole column count. For example, 15.5 on a 31-wide bar
        // rounds to 16 columns.
        int filled = Math.round(width * Mth.m_14036_(fill, 0.0F, 1.0F));
        // The gain is split out only when gainedFrom is non-negative and strictly below fill.
        // NO_GAIN (-1) therefore takes the plain path.
        if (gainedFrom >= 0.0F && fill > gainedFrom) {
            int from = Math.round(width * Mth.m_14036_(gainedFrom, 0.0F, 1.0F));
            // The ranges are half-open, so [0, from) and [from, filled) meet with no gap and no
            // overlap.
            strip(canvas, ScreenTextures.VAULT_LEVEL_BAR, x, y, width, 0, from);
            strip(canvas, ScreenTextures.VAULT_LEVEL_BAR_GAINED_XP, x, y, width, from, filled);
            return;
        }
        strip(canvas, ScreenTextures.VAULT_LEVEL_BAR, x, y, width, 0, filled);
    }

    /**
     * Draws the columns of one bar that fall inside {@code [from, to)}, piece by piece: the left
     * edge first, then each segment.
     */
    private static void strip(OptionsCanvas canvas, TextureAtlasRegion region, float x, float y, int width, int from, int to) {
        // An empty or reversed range draws nothing. This covers a fill of zero and a gain of zero
        // columns.
        if (to <= from) {
            return;
        }
        // Integer division expects a width from widthFor. Columns left over after the last whole
        // segment are not drawn.
        int segments = (width - LEFT_EDGE) / SEGMENT;
        piece(canvas, region, x, y, 0, LEFT_EDGE, 0, from, to);
        for (int index = 0; index < segments; index++) {
            // The last segment reads from its own source place, so the bar's right end looks
            // different. With one segment, that segment is the last.
            int sourceX = index == segments - 1 ? LAST_SEGMENT_SOURCE_X : FIRST_SEGMENT_SOURCE_X;
            piece(canvas, region, x, y, LEFT_EDGE + index * SEGMENT, SEGMENT, sourceX, from, to);
        }
    }

    /** Draws the part of one source piece that falls inside {@code [from, to)}. */
    private static void piece(OptionsCanvas canvas, TextureAtlasRegion region, float x, float y,
                              int barX, int pieceWidth, int sourceX, int from, int to) {
        // Clips the piece's span [barX, barX + pieceWidth) to [from, to).
        int start = Math.max(barX, from);
        int end = Math.min(barX + pieceWidth, to);
        if (end <= start) {
            return;
        }
        // The source start moves by as much as clipping moved the bar start, so a partial piece
        // shows the same texture columns it would show whole. For example, a segment at barX 11
        // with from 14 starts at sourceX + 3.
        canvas.spriteColumns(region, sourceX + start - barX, end - start, x + start, y);
    }
}
