package selnenor.vault.core.vault.objective.greed.cluster;

// The cluster's three exits, named relative to the travel direction: LEFT turns left, FORWARD continues in the
// travel direction, and RIGHT turns right.
public enum ClusterExit {
	LEFT,
	FORWARD,
	RIGHT;

	/**
	 * Turns the exit into an absolute direction; for example, RIGHT while travelling NORTH gives
	 * EAST.
	 */
	public TravelDirection exitDirection(TravelDirection travel) {
		return switch (this) {
			case LEFT -> travel.left();
			case FORWARD -> travel;
			case RIGHT -> travel.right();
		};
	}
}
