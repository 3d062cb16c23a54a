/*
 * Holds pixel glyphs for GUI buttons, each drawn by a caller-supplied Painter. Each glyph has
 * fallback rows in code and a texture mask of a fixed size. On first use, shownRows() tries to
 * read the mask and turn its alpha into rows, and it keeps that result or the failure for good.
 * width(), height() and draw() all go through shownRows(), so the size a glyph reports can depend
 * on whether its mask was read.
 */
package selnenor.vault.client.gui.helper;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.screen.player.board.BoardFrames;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Small glyphs drawn pixel by pixel - a {@code '#'} in a row is a lit pixel in the colour handed
 * in, with a shadow one pixel down and to the right when a shadow colour is handed in.
 *
 * A glyph whose drawn mask can be read uses the mask's alpha in place of its generated rows. The
 * mask is read once and the result kept.
 */
@OnlyIn(Dist.CLIENT)
public final class PixelGlyph {
    /** An arrow pointing down into a tray. */
    public static final PixelGlyph DEPOSIT_ALL = new PixelGlyph("deposit_all", 8, 8,
            "...#...",
            "...#...",
            ".#####.",
            "..###..",
            "...#...",
            "#.....#",
            "#######");

    /** Four square blocks in a grid. */
    public static final PixelGlyph SORT_CATEGORY = new PixelGlyph("sort_category", 8, 8,
            "##.##",
            "##.##",
            ".....",
            "##.##",
            "##.##");

    /** Three bars, each shorter than the one above. */
    public static final PixelGlyph SORT_MOST_FIRST = new PixelGlyph("sort_most_first", 8, 8,
            "#####",
            ".....",
            "###..",
            ".....",
            "#....");

    /** The letter A. */
    public static final PixelGlyph SORT_NAME = new PixelGlyph("sort_name", 8, 8,
            ".#.",
            "#.#",
            "###",
            "#.#",
            "#.#");

    /** A padlock. */
    public static final PixelGlyph LOCK = new PixelGlyph("lock", 7, 6,
            ".###.",
            "#...#",
            "#...#",
            "#####",
            "##.##",
            "#####");

    /** A solid square. */
    public static final PixelGlyph SLOT_FILTER = new PixelGlyph("slot_filter", 8, 8,
            "##",
            "##");

    /** An arrow rising out of a tray. */
    public static final PixelGlyph SHARE = new PixelGlyph("share", 8, 8,
            "...#...",
            "..###..",
            ".#.#.#.",
            "...#...",
            "#..#..#",
            "#.....#",
            "#######");

    /** A triangle pointing down. */
    public static final PixelGlyph SORT_DOWN = new PixelGlyph("sort_down", 5, 3,
            "#####",
            ".###.",
            "..#..");
    /**
     * A triangle pointing up, SORT_DOWN turned over.
     */
    public static final PixelGlyph SORT_UP = new PixelGlyph("sort_up", 5, 3,
            "..#..",
            ".###.",
            "#####");

    /** Two arrows pointing opposite ways. */
    public static final PixelGlyph SWITCH_STASH = new PixelGlyph("switch_stash", 7, 7,
            ".....#.",
            "#######",
            ".....#.",
            ".......",
            ".#.....",
            "#######",
            ".#.....");

    /** A cross. */
    public static final PixelGlyph CLEAR = new PixelGlyph("clear", 7, 7,
            "#.....#",
            ".#...#.",
            "..#.#..",
            "...#...",
            "..#.#..",
            ".#...#.",
            "#.....#");

    /**
     * A mask pixel counts as lit when its alpha is at least 128 of 255.
     */
    private static final int OPAQUE_FROM_ALPHA = 128;

    /**
     * Used only when the mask cannot be read. A glyph's rows are expected to share one length,
     * since width() measures only the first.
     */
    private final String[] generatedRows;

    /** The glyph's own drawing, read once off its alpha when it can be read. */
    private final ResourceLocation drawnMask;
    /**
     * The size the mask is read at and split into rows by. It can differ from the generated rows:
     * DEPOSIT_ALL's rows are 7 by 7, its mask 8 by 8.
     */
    private final int drawnWidth;
    private final int drawnHeight;

    @Nullable
    private String[] drawnRows;
    /**
     * Kept apart from drawnRows, so a mask that could not be read leaves drawnRows null without
     * being retried on every call.
     */
    private boolean drawnMaskRead;

    private PixelGlyph(String drawnName, int drawnWidth, int drawnHeight, String... generatedRows) {
        this.generatedRows = generatedRows;
        // The mask path is built from the glyph's name; the file itself is looked up only when the
        // rows are first needed.
        this.drawnMask = VaultMod.id("textures/gui/screen/glyph/" + drawnName + ".png");
        this.drawnWidth = drawnWidth;
        this.drawnHeight = drawnHeight;
    }

    public int width() {
        // Triggers the mask read on first use, so calling it before drawing can already switch the
        // glyph to its drawn rows.
        return this.shownRows()[0].length();
    }

    public int height() {
        return this.shownRows().length;
    }

    /** Draws the glyph with its top-left pixel at (x, y); a negative {@code shadowRgb} draws no shadow. */
    public void draw(PixelGlyph.Painter painter, float x, float y, int rgb, int shadowRgb) {
        String[] rows = this.shownRows();

        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length(); column++) {
                if (rows[row].charAt(column) != '#') {
                    continue;
                }

                // The shadow pixel is painted before the lit one, so where a shadow would land on
                // a lit pixel, the lit pixel ends on top.
                if (shadowRgb >= 0) {
                    painter.pixel(x + column + 1f, y + row + 1f, shadowRgb);
                }

                painter.pixel(x + column, y + row, rgb);
            }
        }
    }

    private String[] shownRows() {
        if (!this.drawnMaskRead) {
            this.drawnMaskRead = true;

            // An empty result from the read leaves null here, and shownRows then falls back to the
            // generated rows.
            this.drawnRows = BoardFrames.readPixels(this.drawnMask, this.drawnWidth, this.drawnHeight)
                    .map(this::rowsOf)
                    .orElse(null);
        }

        return this.drawnRows != null ? this.drawnRows : this.generatedRows;
    }

    private String[] rowsOf(int[] argb) {
        String[] rows = new String[this.drawnHeight];

        for (int row = 0; row < this.drawnHeight; row++) {
            StringBuilder line = new StringBuilder(this.drawnWidth);

            for (int column = 0; column < this.drawnWidth; column++) {
                // Pixels are read row-major, and the unsigned shift takes the top byte as the
                // alpha, so an alpha of 127 gives '.' and 128 gives '#'.
                line.append(argb[row * this.drawnWidth + column] >>> 24 >= PixelGlyph.OPAQUE_FROM_ALPHA ? '#' : '.');
            }

            rows[row] = line.toString();
        }

        return rows;
    }

    /**
     * Lets the caller decide how a single pixel is put on screen; the glyph only chooses positions
     * and colours.
     */
    public interface Painter {
        void pixel(float x, float y, int rgb);
    }
}
