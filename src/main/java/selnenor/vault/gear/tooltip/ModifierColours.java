package selnenor.vault.gear.tooltip;

/** How much of the tooltip's modifier text is tinted with the modifier's colour. */
public enum ModifierColours {
    /** The whole modifier line takes its colour. */
    FULL_LINES,
    /** Only the rolled value takes the colour; the rest of the line keeps the neutral text colour. */
    NUMBERS,
    /** Everything is drawn without a colour. */
    GREYSCALE
}
