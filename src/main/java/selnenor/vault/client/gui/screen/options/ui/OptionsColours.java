package selnenor.vault.client.gui.screen.options.ui;

/**
 * The options screen's palette, named once so the panes share the same colours.
 */
public final class OptionsColours {
    /**
     * These constants carry no alpha byte. ROW_HOVER takes its alpha separately from
     * ROW_HOVER_ALPHA.
     */
    public static final int TITLE = 0x3f3f3f;
    public static final int LABEL = 0xffffff;

    /**
     * A dimmed label: {@link #GRAY}-ish but closer to the white of {@link #LABEL}, still brighter than
     * {@link #DARK_GRAY}.
     */
    public static final int LABEL_DIMMED = 0xd0d0d0;

    /** Changed-since-default yellow. */
    public static final int CHANGED = 0xffff55;
    /**
     * SECTION and GOLD share 0xffaa00 but are separate names, so retuning one leaves the other as
     * it is.
     */
    public static final int SECTION = 0xffaa00;
    public static final int HINT = 0x3f3f3f;
    public static final int GRAY = 0xaaaaaa;

    /** Dead/unavailable lines. */
    public static final int DARK_GRAY = 0x555555;
    public static final int DISABLED = 0xa0a0a0;
    public static final int FIELD = 0xe0e0e0;
    public static final int FIELD_SELECTION = 0x3b5ba5;
    public static final int PLACEHOLDER = 0x707070;
    public static final int RED = 0xff5555;
    public static final int GOLD = 0xffaa00;
    public static final int HOVER_TEXT = 0xffffa0;
    public static final int ARROW = 0xa0a0a0;
    public static final int TOOLTIP_DETAIL = 0x8c8c8c;

    /** The section title's ruled line: dark shade, paired with {@link #SECTION_LINE_LIGHT}. */
    public static final int SECTION_LINE_DARK = 0x555555;

    public static final int SECTION_LINE_LIGHT = 0xc6c6c6;

    /** Hover wash over a control row: white at low alpha, lifting whatever sits beneath. */
    public static final int ROW_HOVER = 0xffffff;
    /**
     * 0.13 white over black lifts it to about 0x212121, since 0.13 × 255 ≈ 33.
     */
    public static final float ROW_HOVER_ALPHA = 0.13f;

    private OptionsColours() {
    }
}
