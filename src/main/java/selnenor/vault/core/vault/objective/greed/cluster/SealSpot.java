package selnenor.vault.core.vault.objective.greed.cluster;

// A seal leading out of an exit room in the exit direction; the next cluster's entry room is one step further
// along that direction, and its center another step beyond.
public record SealSpot(RoomSpot exitRoom, TravelDirection exitDirection) {
	public RoomSpot nextEntry() {
		return this.exitRoom.step(this.exitDirection);
	}

	/**
	 * Example: exit room (1,-1) facing EAST gives next entry (2,-1) and center (3,-1).
	 */
	public RoomSpot nextCenter() {
		return this.nextEntry().step(this.exitDirection);
	}
}
