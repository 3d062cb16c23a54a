package selnenor.vault.client.gui.screen.stats;

/**
 * Layout measurements, animation rates and timings of the stat list, in local pixels and milliseconds.
 */
public final class StatListStyle {

    /** Height of one stat row. */
    public static final int ROW_HEIGHT = 10;

    /** Height of a group-header row. */
    public static final int HEADER_HEIGHT = 12;

    /** Gap between groups. */
    public static final int GROUP_GAP = 2;

    /** Padding between the panel edge and its content. */
    public static final int INNER_PAD = 3;

    /** Width of the scrollbar track. */
    public static final int TRACK_WIDTH = 8;

    /** Gap between the scrollbar track and the panel edge. */
    public static final int TRACK_GAP = 1;

    /** Side length of a row's icon slot. */
    public static final int ICON_SIZE = 8;

    /** Gap between an icon slot and the label it introduces. */
    public static final int ICON_GAP = 2;

    /** Gap kept between text and the next column. */
    public static final int TEXT_GAP = 4;

    /** Side length of one star glyph. */
    public static final int STAR_SIZE = 9;

    /** Horizontal room a row reserves for the star: the glyph plus a margin. */
    public static final int STAR_ROOM = STAR_SIZE + 2;

    /** Gap above the zero-row toggle. */
    public static final int ZERO_TOGGLE_GAP_ABOVE = 5;

    /** Height of the zero-row toggle. */
    public static final int ZERO_TOGGLE_HEIGHT = 11;

    /** Width of the zero-row toggle. */
    public static final int ZERO_TOGGLE_WIDTH = 18;

    /** Gap between the zero-row toggle and its label. */
    public static final int ZERO_TOGGLE_LABEL_GAP = 4;

    /** Catch-up speed of the fold animation, per second. */
    public static final float FOLD_RATE = 16.0F;

    /** Catch-up speed of hover fades, per second. */
    public static final float HOVER_RATE = 18.0F;

    /** Pixels scrolled per wheel notch. */
    public static final float WHEEL_STEP = 10.0F;

    /** Opacity of a dimmed element. */
    public static final float DIM_ALPHA = 0.32F;

    /** How long a star's flash plays. */
    public static final long STAR_FLASH_MS = 900L;

    /** How long the zero-row toggle pulses after a click. */
    public static final long ZERO_TOGGLE_PULSE_MS = 160L;

    /**
     * Only constants live here. STAR_ROOM works out to 11: the 9-pixel glyph plus a 2-pixel
     * margin.
     */
    private StatListStyle() {
    }
}
