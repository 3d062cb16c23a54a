package selnenor.vault.client.gui.style;

import javax.annotation.Nullable;

/**
 * The extra inventory art styles. Each style with a palette swaps the vanilla container texture
 * colours for the partner colours of its {@link GuiStylePalette}.
 */
public enum GuiStyle {
    NORMAL("Normal", null, false,                                 null),
    /**
     * Referenced through the enum name because a bare name here would be an illegal forward
     * reference to a static field declared below. It still reads the text, not null, because a
     * constant String is inlined at compile time.
     */
    DARK  ("Dark", GuiStylePalette.of(0x3c3c3c, 0x262626, 0x5a5a5a, 0x1c1c1c, 0x141414, 0x000000), true, GuiStyle.DARK_MODE_LINE),
    SLATE("Slate", GuiStylePalette.of(0x363b45, 0x22262d, 0x545b68, 0x1a1d23, 0x121418, 0x000000), true, GuiStyle.DARK_MODE_LINE),
    WARM ("Warm",  GuiStylePalette.of(0x3d362e, 0x28231e, 0x5c5247, 0x1d1915, 0x14110e, 0x000000), true, GuiStyle.DARK_MODE_LINE),
    DEEP ("Deep",  GuiStylePalette.of(0x2b2b2b, 0x1a1a1a, 0x444444, 0x121212, 0x0b0b0b, 0x000000), true, GuiStyle.DARK_MODE_LINE),
    SOFT("Soft",   GuiStylePalette.of(0x4a4a4a, 0x333333, 0x6b6b6b, 0x262626, 0x1c1c1c, 0x000000), true, GuiStyle.DARK_MODE_LINE),
    /**
     * Marked dark although its panel is tinted, so code that checks isDark treats it like the grey
     * dark styles.
     */
    ROSE("Rose",
            GuiStylePalette.of(0x4a3340, 0x33222c, 0x6d4c5d, 0x2a1c24, 0x1d1319, 0x000000)
                    .withText(0xf2dde7, 0xc9a9b9)
                    .withInsetTint(0xc26b93),
            true,
         GuiStyle.BLOSSOM_GORGEOUSNESS_LINE),
    /**
     * The only style not marked dark. Its light panel also makes GuiStylePalette.isLight true,
     * which turns off the readable config colours and the ghost icon lift.
     */
    BLOSSOM("Blossom",
            GuiStylePalette.of(0xf0cfdc, 0xb47a92, 0xfff2f7, 0x7e4a62, 0x5a3346, 0x2e1a24)
                    .withText(0x5c2a42, 0x6a3850)
                    .withInsetTint(0xe37fa8),
            false,
            GuiStyle.BLOSSOM_GORGEOUSNESS_LINE);

    private static final String DARK_MODE_LINE = "Dark Mode aka Casey Mode";
    private static final String BLOSSOM_GORGEOUSNESS_LINE = "Blossom aka Gorgeousness Mode";

    private final String displayName;
    @Nullable
    private final GuiStylePalette palette;
    private final boolean dark;
    @Nullable
    private final String tooltipLine;

    GuiStyle(String displayName, @Nullable GuiStylePalette palette, boolean dark, @Nullable String tooltipLine) {
        this.displayName = displayName;
        this.palette = palette;
        this.dark = dark;
        this.tooltipLine = tooltipLine;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /** Whether the style is a dark one. */
    public boolean isDark() {
        return this.dark;
    }

    /** The recoloured panel's palette, or {@code null} when the vanilla art stands. */
    @Nullable
    public GuiStylePalette getPalette() {
        return this.palette;
    }

    /** An extra tooltip line for the style, or {@code null} when it has none. */
    @Nullable
    public String getTooltipLine() {
        return this.tooltipLine;
    }
}
