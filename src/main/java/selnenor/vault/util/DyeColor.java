package selnenor.vault.util;

/**
 * The colour palette of customisations (titles, emblems, trails): the sixteen dye colours, in the
 * dyes' own order, so a dye's id is its palette index.
 */
public class DyeColor {

    private static final String[] NAMES = {
            "White", "Orange", "Magenta", "Light Blue", "Yellow", "Lime", "Pink", "Gray",
            "Light Gray", "Cyan", "Purple", "Blue", "Brown", "Green", "Red", "Black"
    };

    private static final int[] COLORS = {
            0xFFFFFF, 0xFF681F, 0xFF00FF, 0x9AC0CD, 0xFFFF00, 0xBFFF00, 0xFF69B4, 0x808080,
            0xD3D3D3, 0x00FFFF, 0xA020F0, 0x0000FF, 0x8B4513, 0x00FF00, 0xFF0000, 0x000000
    };

    public static int getCount() {
        return COLORS.length;
    }

    public static boolean isValidIndex(int index) {
        return index >= 0 && index < COLORS.length;
    }

    /**
     * The RGB colour at the index; white for an index outside the palette.
     */
    public static int getColorByIndex(int index) {
        return isValidIndex(index) ? COLORS[index] : 0xFFFFFF;
    }

    public static String getNameByIndex(int index) {
        return isValidIndex(index) ? NAMES[index] : "Unknown";
    }
}
