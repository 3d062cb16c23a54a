package selnenor.vault.client.gui.style;

import selnenor.vault.client.util.color.ColorUtil;

/**
 * The colours a GUI style paints in place of the vanilla container texture colours, plus its text
 * colours and an optional inset tint.
 */
public record GuiStylePalette(int panel, int slot, int lightEdge, int shadow, int slotShadow, int outline,
                              int titleText, int darkGreyText, int insetTint) {

    /**
     * These four constants and DARK_GREY_TEXT are case labels, so each value must be distinct
     * within its switch or the switch will not compile.
     */
    public static final int VANILLA_PANEL = 0xC6C6C6;
    public static final int VANILLA_SLOT = 0x8B8B8B;
    public static final int VANILLA_LIGHT_EDGE = 0xFFFFFF;
    /**
     * Equal to DARK_GREY_TEXT, but fills go through partnerOf and text goes through textPartnerOf,
     * so the value maps to shadow in one and to darkGreyText in the other.
     */
    public static final int VANILLA_SHADOW = 0x555555;
    public static final int VANILLA_SLOT_SHADOW = 0x373737;
    public static final int VANILLA_OUTLINE = 0;

    public static final int VANILLA_TITLE_TEXT = 0x404040;
    public static final int VH_TITLE_TEXT = 0x3f3f3f;
    public static final int DARK_GREY_TEXT = 0x555555;
    public static final int BLACK_TEXT = 0;

    private static final int STYLED_TITLE_TEXT = 0xe0e0e0;
    private static final int STYLED_DARK_GREY_TEXT = 0xa8a8a8;
    /**
     * -1 cannot clash with a real tint only while tints are plain RGB without alpha bits.
     * 0xFFFFFFFF is also -1.
     */
    private static final int NO_INSET_TINT = -1;

    /** Minimum contrast ratio of text against the panel. */
    public static final double MINIMUM_TEXT_CONTRAST = 4.5;

    public static GuiStylePalette of(int panel, int slot, int lightEdge, int shadow, int slotShadow, int outline) {
        return new GuiStylePalette(panel, slot, lightEdge, shadow, slotShadow, outline, STYLED_TITLE_TEXT, STYLED_DARK_GREY_TEXT, NO_INSET_TINT);
    }

    public GuiStylePalette withText(int titleText, int darkGreyText) {
        return new GuiStylePalette(this.panel, this.slot, this.lightEdge, this.shadow, this.slotShadow, this.outline, titleText, darkGreyText, this.insetTint);
    }

    public GuiStylePalette withInsetTint(int insetTint) {
        return new GuiStylePalette(this.panel, this.slot, this.lightEdge, this.shadow, this.slotShadow, this.outline, this.titleText, this.darkGreyText, insetTint);
    }

    /** Whether the panel colour is a light background. */
    public boolean isLight() {
        return ColorUtil.isLightBackground(this.panel);
    }

    public boolean hasInsetTint() {
        return this.insetTint != NO_INSET_TINT;
    }

    /** The palette colour replacing a vanilla container colour, or -1 when it has none. */
    public int partnerOf(int rgb) {
        // Callers read -1 as no partner. Palette colours must therefore be non-negative RGB
        // values, or a colour with alpha set could read as missing.
        return switch (rgb) {
            case GuiStylePalette.VANILLA_PANEL -> this.panel;
            case GuiStylePalette.VANILLA_SLOT -> this.slot;
            case GuiStylePalette.VANILLA_LIGHT_EDGE -> this.lightEdge;
            case GuiStylePalette.VANILLA_SHADOW -> this.shadow;
            case GuiStylePalette.VANILLA_SLOT_SHADOW -> this.slotShadow;
            case GuiStylePalette.VANILLA_OUTLINE -> this.outline;
            default -> -1;
        };
    }

    /** The panel body, slot, shadow and slot shadow greys of the vanilla container textures. */
    public static boolean isCoreGrey(int rgb) {
        return rgb == GuiStylePalette.VANILLA_PANEL || rgb == GuiStylePalette.VANILLA_SLOT || rgb == GuiStylePalette.VANILLA_SHADOW || rgb == GuiStylePalette.VANILLA_SLOT_SHADOW;
    }

    /** The light edge and outline colours of the vanilla container textures. */
    public static boolean isEdgeGrey(int rgb) {
        return rgb == GuiStylePalette.VANILLA_LIGHT_EDGE || rgb == GuiStylePalette.VANILLA_OUTLINE;
    }

    /** The colour adjusted to reach the minimum text contrast against the panel. */
    public int readableOnPanel(int rgb) {
        return ColorUtil.readableOn(rgb, this.panel, GuiStylePalette.MINIMUM_TEXT_CONTRAST);
    }

    /** The palette text colour replacing a vanilla text colour, or -1 when it has none. */
    public int textPartnerOf(int rgb) {
        return switch (rgb) {
            // Pure black and both title greys all take the title colour, so black labels also stay
            // readable on a dark panel.
            case GuiStylePalette.BLACK_TEXT, GuiStylePalette.VANILLA_TITLE_TEXT, GuiStylePalette.VH_TITLE_TEXT -> this.titleText;
            case GuiStylePalette.DARK_GREY_TEXT -> this.darkGreyText;
            default -> -1;
        };
    }
}
