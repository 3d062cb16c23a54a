package selnenor.vault.gear.tooltip;

/** When a tooltip shows the wear preview. */
public enum WearPreview {
    /** Always shown. */
    ALWAYS,
    /** Shown only while comparing. */
    WHILE_COMPARING
}
