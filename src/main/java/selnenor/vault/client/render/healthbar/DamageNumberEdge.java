package selnenor.vault.client.render.healthbar;

/**
 * How the edge of a damage number is drawn so it stays readable against its background.
 */
public enum DamageNumberEdge {
	/**
	 * OUTLINE draws at the four orthogonal neighbours; DROP_SHADOW draws once at (1, 1).
	 */
	OUTLINE("Outline", new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}}, 0.22f),
	DROP_SHADOW("Drop Shadow", new int[][] {{1, 1}}, 0.25f);

	private final String displayName;

	/** Each (dx, dy) pixel offset the edge is drawn at. */
	private final int[][] pixelOffsets;

	/** How strongly the number's own colour shows in the edge. */
	private final float colorShare;

	DamageNumberEdge(String displayName, int[][] pixelOffsets, float colorShare) {
		this.displayName = displayName;
		this.pixelOffsets = pixelOffsets;
		this.colorShare = colorShare;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	int[][] getPixelOffsets() {
		return this.pixelOffsets;
	}

	float getColorShare() {
		return this.colorShare;
	}

	/**
	 * Wraps from the last constant to the first, so declaration order is the cycle order.
	 */
	public DamageNumberEdge next() {
		var values = values();
		return values[(this.ordinal() + 1) % values.length];
	}
}
