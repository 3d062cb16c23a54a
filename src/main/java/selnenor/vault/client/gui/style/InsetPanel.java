/*
 * Lists the inset fills, each with a display name, a flat RGB fill and a description;
 * InsetInk.fillFor starts from getFillRgb, and GuiStyleTextures compares against BLACK's fill to
 * decide whether a stitched atlas needs painting.
 */
package selnenor.vault.client.gui.style;

/**
 * The fills the inset panel option offers.
 */
public enum InsetPanel {
	/**
	 * With no palette tint, BLACK's fill of 0 leaves InsetInk.readable returning colours
	 * unchanged.
	 */
	BLACK("Black", 0x000000, "The old black inset, the most contrast."),
	CHARCOAL("Charcoal", 0x262626, "A softer black, the default. Every colour stays as it is."),
	GRAPHITE("Graphite", 0x3A3A3A, "The softest dark inset."),
	SOFT_GRAY("Soft Gray", 0x8B8B8B, "The old light grey. Text darkens until it reads."),
	PAPER("Paper", 0xD9D9D9, "A light inset. Text darkens until it reads.");

	private final String displayName;
	/** The inset's flat fill, as RGB. */
	private final int fillRgb;
	private final String description;

	InsetPanel(String displayName, int fillRgb, String description) {
		this.displayName = displayName;
		this.fillRgb = fillRgb;
		this.description = description;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public int getFillRgb() {
		return this.fillRgb;
	}

	public String getDescription() {
		return this.description;
	}
}
