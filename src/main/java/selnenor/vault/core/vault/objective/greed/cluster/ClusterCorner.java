/*
 * Maps each of the four corners to one bit of an int mask.
 */
package selnenor.vault.core.vault.objective.greed.cluster;

public enum ClusterCorner {
	BACK_LEFT,
	BACK_RIGHT,
	FAR_LEFT,
	FAR_RIGHT;

	public static final int NO_CORNERS_MASK = 0;
	/**
	 * Four corners give 15, binary 1111.
	 */
	public static final int ALL_CORNERS_MASK = (1 << values().length) - 1;

	public int bit() {
		return 1 << ordinal();
	}

	public boolean isIn(int cornerMask) {
		return (cornerMask & this.bit()) != 0;
	}
}
