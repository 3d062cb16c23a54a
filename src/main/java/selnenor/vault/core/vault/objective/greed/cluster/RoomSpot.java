package selnenor.vault.core.vault.objective.greed.cluster;

// The X and Z coordinates of a spot in the room grid.
public record RoomSpot(int x, int z) {
	/**
	 * steps may be zero or negative; negative steps move against the direction.
	 */
	public RoomSpot step(TravelDirection direction, int steps) {
		return new RoomSpot(this.x + direction.getStepX() * steps, this.z + direction.getStepZ() * steps);
	}

	public RoomSpot step(TravelDirection direction) {
		return this.step(direction, 1);
	}
}
