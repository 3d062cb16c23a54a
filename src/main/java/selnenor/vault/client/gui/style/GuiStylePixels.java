package selnenor.vault.client.gui.style;

import selnenor.vault.client.util.color.ColorUtil;

import java.util.stream.IntStream;

/**
 * Pixel work for the palette texture swap: finding the pixels of a texture that belong to the
 * vanilla grey art and repainting them with a {@link GuiStylePalette}. Pixels are in ABGR order.
 */
public final class GuiStylePixels {

    private GuiStylePixels() {
    }

    /** Share of visible pixels that must be core greys for a texture to count as vanilla grey art. */
    private static final double MINIMUM_CORE_GREY_SHARE = 0.15;

    /** Luminance of the vanilla slot grey. */
    private static final int VANILLA_SLOT_LUMINANCE = 139;

    /** Largest channel spread of a ghost icon pixel. */
    private static final int GHOST_GREYNESS_TOLERANCE = 24;
    private static final float GHOST_ICON_LIFT_SHARE = 0.22F;

    /** Largest channel spread of a pixel still treated as neutral grey. */
    private static final int NEUTRAL_GREY_SPREAD = 2;

    /** Largest per-channel distance at which a neutral grey snaps to a core grey. */
    private static final int OFF_SHADE_TOLERANCE = 3;

    private static final int[] CORE_GREYS = {0xC6C6C6, 0x8B8B8B, 0x555555, 0x373737};

    /** Whether enough of the visible pixels are core greys for the texture to be vanilla grey art. */
    public static boolean isVanillaGreyArt(int[] abgrPixels) {
        int visible = 0;
        int coreGreys = 0;
        for (int abgr : abgrPixels) {
            if (alphaOf(abgr) != 0) {
                visible++;
                if (GuiStylePalette.isCoreGrey(GuiStylePixels.coreGreyOf(rgbOf(abgr)))) {
                    coreGreys++;
                }
            }
        }
        // visible > 0 keeps a fully transparent texture from passing as 0 >= 0. For example, 1000
        // visible pixels need at least 150 core greys.
        return visible > 0 && coreGreys >= visible * GuiStylePixels.MINIMUM_CORE_GREY_SHARE;
    }

    /**
     * Like {@link #findVanillaGreyPixels}, but fully transparent rows and columns are left out of the
     * search, so slices of a sheet are searched as if they were joined.
     */
    public static boolean[] findVanillaGreyPixelsOfSlices(int[] abgrPixels, int width, int height) {
        // The lambdas scan the whole image once per column and once per row. A fully transparent
        // image keeps nothing and returns all false.
        int[] keptColumns = IntStream.range(0, width).filter(x -> !GuiStylePixels.isTransparentColumn(abgrPixels, width, height, x)).toArray();
        int[] keptRows = IntStream.range(0, height).filter(y -> !GuiStylePixels.isTransparentRow(abgrPixels, width, y)).toArray();

        // Nothing to drop, so the search runs on the original pixels without copying them.
        if (keptColumns.length == width && keptRows.length == height) {
            return GuiStylePixels.findVanillaGreyPixels(abgrPixels, width, height);
        }

        // Packs the kept pixels together. Areas that are split only by transparent guide lines
        // become neighbours, so an edge area can reach the core grey across the gap.
        int[] withoutGuides = new int[keptColumns.length * keptRows.length];
        for (int row = 0; row < keptRows.length; row++) {
            for (int column = 0; column < keptColumns.length; column++) {
                withoutGuides[row * keptColumns.length + column] = abgrPixels[keptRows[row] * width + keptColumns[column]];
            }
        }

        boolean[] partOfGreyObjectWithoutGuides = GuiStylePixels.findVanillaGreyPixels(withoutGuides, keptColumns.length, keptRows.length);
        boolean[] partOfGreyObject = new boolean[width * height];
        for (int row = 0; row < keptRows.length; row++) {
            for (int column = 0; column < keptColumns.length; column++) {
                // Maps each result back to its original position. Pixels that were dropped stay
                // false.
                partOfGreyObject[keptRows[row] * width + keptColumns[column]] = partOfGreyObjectWithoutGuides[row * keptColumns.length + column];
            }
        }
        return partOfGreyObject;
    }

    /**
     * Marks every visible core grey pixel, plus every 8-connected area of one edge colour (white or
     * black) that touches a core grey pixel.
     */
    public static boolean[] findVanillaGreyPixels(int[] abgrPixels, int width, int height) {
        int count = width * height;
        boolean[] partOfGreyObject = new boolean[count];
        boolean[] visited = new boolean[count];
        // Each pixel is queued at most once because visited is shared across all starts, so a
        // queue the size of the image is enough.
        int[] queue = new int[count];

        for (int index = 0; index < count; index++) {
            int abgr = abgrPixels[index];

            if (alphaOf(abgr) != 0 && GuiStylePalette.isCoreGrey(GuiStylePixels.coreGreyOf(rgbOf(abgr)))) {
                partOfGreyObject[index] = true;
            }
        }

        for (int start = 0; start < count; start++) {
            // Each area of one edge colour is flooded once, starting from its first unvisited
            // pixel in scan order.
            if (visited[start] || !GuiStylePixels.isVisibleEdgeGrey(abgrPixels[start])) {
                continue;
            }

            int edgeColour = rgbOf(abgrPixels[start]);
            int head = 0;
            int tail = 0;
            boolean touchesCoreGrey = false;
            queue[tail++] = start;
            visited[start] = true;

            while (head < tail) {
                int at = queue[head++];
                int x = at % width;
                int y = at / width;

                for (int offsetY = -1; offsetY <= 1; offsetY++) {
                    for (int offsetX = -1; offsetX <= 1; offsetX++) {
                        int xx = x + offsetX;
                        int yy = y + offsetY;

                        // Checks all eight neighbours, so areas that touch only at a corner still
                        // join.
                        if ((offsetX != 0 || offsetY != 0) && xx >= 0 && yy >= 0 && xx < width && yy < height) {
                            int neighbour = yy * width + xx;
                            int neighbourAbgr = abgrPixels[neighbour];

                            if (alphaOf(neighbourAbgr) != 0) {
                                int neighbourColour = rgbOf(neighbourAbgr);

                                // Core greys stop the flood but mark the area. The flood spreads
                                // only through pixels of the same edge colour.
                                if (GuiStylePalette.isCoreGrey(GuiStylePixels.coreGreyOf(neighbourColour))) {
                                    touchesCoreGrey = true;
                                } else if (neighbourColour == edgeColour && !visited[neighbour]) {
                                    visited[neighbour] = true;
                                    queue[tail++] = neighbour;
                                }
                            }
                        }
                    }
                }
            }

            // queue[0, tail) now holds exactly the pixels of the area. A white or black area that
            // touches no core grey, such as part of an icon, is left alone.
            if (touchesCoreGrey) {
                for (int member = 0; member < tail; member++) {
                    partOfGreyObject[queue[member]] = true;
                }
            }
        }

        return partOfGreyObject;
    }

    /** Swaps the marked pixels to their palette partner, keeping each pixel's own alpha. */
    public static int[] paintDark(int[] abgrPixels, boolean[] partOfGreyObject, GuiStylePalette palette) {
        // Returns a copy and leaves the input as it was. partOfGreyObject must be as long as the
        // pixel array.
        int[] painted = abgrPixels.clone();

        for (int index = 0; index < painted.length; index++) {
            if (partOfGreyObject[index]) {
                painted[index] = GuiStylePixels.withPartner(painted[index], palette);
            }
        }

        return painted;
    }

    /** Swaps only the visible core grey pixels to their palette partner, keeping each pixel's own alpha. */
    public static int[] paintDarkCoreGreysOnly(int[] abgrPixels, GuiStylePalette palette) {
        int[] painted = abgrPixels.clone();

        for (int index = 0; index < painted.length; index++) {
            if (alphaOf(painted[index]) != 0 && GuiStylePalette.isCoreGrey(GuiStylePixels.coreGreyOf(rgbOf(painted[index])))) {
                painted[index] = GuiStylePixels.withPartner(painted[index], palette);
            }
        }

        return painted;
    }

    /** Paints the fill colour over every pixel that is visible pure black in the original pixels. */
    public static int[] paintBlackFill(int[] originalAbgrPixels, int[] paintedAbgrPixels, int fillRgb) {
        // The test reads the original pixels, so black pixels already repainted in
        // paintedAbgrPixels are still filled, with their original alpha.
        int[] painted = paintedAbgrPixels.clone();

        for (int index = 0; index < painted.length; index++) {
            int original = originalAbgrPixels[index];

            if (alphaOf(original) != 0 && rgbOf(original) == 0) {
                painted[index] = GuiStylePixels.abgrOf(alphaOf(original), fillRgb);
            }
        }

        return painted;
    }

    /**
     * On dark palettes, repaints greyish pixels darker than the vanilla slot as the palette's slot
     * colour lifted by a share of their darkness. Light palettes leave the icon as it is.
     */
    public static int[] paintGhostIcon(int[] abgrPixels, GuiStylePalette palette) {
        int[] painted = abgrPixels.clone();

        if (palette.isLight()) {
            return painted;
        }

        int slotRed = palette.slot() >> 16 & 0xFF;
        int slotGreen = palette.slot() >> 8 & 0xFF;
        int slotBlue = palette.slot() & 0xFF;

        for (int index = 0; index < painted.length; index++) {
            int abgr = painted[index];
            int alpha = alphaOf(abgr);

            if (alpha == 0) {
                continue;
            }

            int red = abgr & 0xFF;
            int green = (abgr >> 8) & 0xFF;
            int blue = (abgr >> 16) & 0xFF;

            int brightest = Math.max(red, Math.max(green, blue));
            int darkest = Math.min(red, Math.min(green, blue));

            // Uses the average of the channels. For example, a pixel of 100,100,100 is 39 darker
            // than the slot grey.
            int darknessBelowSlot = VANILLA_SLOT_LUMINANCE - (red + green + blue) / 3;

            if (brightest - darkest <= GHOST_GREYNESS_TOLERANCE && darknessBelowSlot > 0) {
                // For that pixel, round(39 * 0.22) = 9, so on DARK the slot value 0x26 becomes
                // 0x2f in each channel. Pixels at or above the slot luminance are left as they
                // are.
                int lift = Math.round(darknessBelowSlot * GHOST_ICON_LIFT_SHARE);
                // Clamped so a large lift on a bright slot colour cannot carry into the next
                // channel.
                int rgb = Math.min(255, slotRed + lift) << 16
                        | Math.min(255, slotGreen + lift) << 8
                        | Math.min(255, slotBlue + lift);

                painted[index] = GuiStylePixels.abgrOf(alpha, rgb);
            }
        }

        return painted;
    }

    private static int withPartner(int abgr, GuiStylePalette palette) {
        int partner = palette.partnerOf(GuiStylePixels.coreGreyOf(rgbOf(abgr)));
        // Marked pixels that have no partner keep their colour.
        return partner < 0 ? abgr : GuiStylePixels.abgrOf(alphaOf(abgr), partner);
    }

    /**
     * Snaps a neutral grey within {@link #OFF_SHADE_TOLERANCE} of a core grey to that core grey;
     * every other colour passes through.
     */
    static int coreGreyOf(int rgb) {
        // The core greys lie at least 0x1E apart, so at most one matches within the tolerance and
        // the loop order does not matter. For example, 0xC5C7C6 snaps to 0xC6C6C6.
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;

        if (Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue)) > NEUTRAL_GREY_SPREAD) {
            return rgb;
        }

        for (int coreGrey : CORE_GREYS) {
            // Core greys have equal channels, so the low byte stands for all three.
            int level = coreGrey & 0xFF;

            if (Math.abs(red - level) <= OFF_SHADE_TOLERANCE && Math.abs(green - level) <= OFF_SHADE_TOLERANCE && Math.abs(blue - level) <= OFF_SHADE_TOLERANCE) {
                return coreGrey;
            }
        }

        return rgb;
    }

    private static boolean isTransparentColumn(int[] abgrPixels, int width, int height, int x) {
        for (int y = 0; y < height; y++) {
            if (alphaOf(abgrPixels[y * width + x]) != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isTransparentRow(int[] abgrPixels, int width, int y) {
        for (int x = 0; x < width; x++) {
            if (alphaOf(abgrPixels[y * width + x]) != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isVisibleEdgeGrey(int abgr) {
        return alphaOf(abgr) != 0 && GuiStylePalette.isEdgeGrey(rgbOf(abgr));
    }

    private static int alphaOf(int abgr) {
        // Unsigned shift, so alpha is 0 to 255 and not negative.
        return abgr >>> 24;
    }

    private static int rgbOf(int abgr) {
        // Converts to ARGB first, so the result compares directly with the RGB constants of the
        // palette.
        return ColorUtil.abgrToArgb(abgr) & 0x00FFFFFF;
    }

    private static int abgrOf(int alpha, int rgb) {
        return ColorUtil.argbToAbgr((alpha << 24) | (rgb & 0x00FFFFFF));
    }
}
