/*
 * Defines four grid directions with their X/Z step offsets. Turns are computed by rotating through
 * the clockwise declaration order, and a direction can be looked up by its lowercase serialized
 * name.
 */
package selnenor.vault.core.vault.objective.greed.cluster;

// The four directions of travel on the room grid, declared in clockwise order.
public enum TravelDirection {
	NORTH(0, -1, "north"),
	EAST(1, 0, "east"),
	SOUTH(0, 1, "south"),
	WEST(-1, 0, "west");

	private static final TravelDirection[] CLOCKWISE_ORDER = values();

	private final int stepX;
	private final int stepZ;
	private final String serializedName;

	TravelDirection(int stepX, int stepZ, String serializedName) {
		this.stepX = stepX;
		this.stepZ = stepZ;
		this.serializedName = serializedName;
	}

	public int getStepX() {
		return this.stepX;
	}

	public int getStepZ() {
		return this.stepZ;
	}

	/**
	 * Three clockwise quarter turns equal one counter-clockwise turn, so NORTH (0) plus 3 gives
	 * WEST (3).
	 */
	public TravelDirection left() {
		return this.turnedClockwise(3);
	}
	public TravelDirection right() {
		return this.turnedClockwise(1);
	}

	public TravelDirection opposite() {
		return this.turnedClockwise(2);
	}

	private TravelDirection turnedClockwise(int steps) {
		// Modulo 4 wraps around past WEST, so WEST (3) turned right gives (3+1)%4 = 0, which is
		// NORTH.
		return CLOCKWISE_ORDER[(this.ordinal() + steps) % CLOCKWISE_ORDER.length];
	}

	public String getSerializedName() {
		return this.serializedName;
	}

	public static TravelDirection fromSerializedName(String serializedName) {
		for(TravelDirection direction : CLOCKWISE_ORDER) {
			if(direction.serializedName.equals(serializedName)) {
				return direction;
			}
		}

		// Matching is exact and case-sensitive, and an unknown name throws rather than returning
		// null.
		throw new IllegalArgumentException("Unknown travel direction '" + serializedName + "'");
	}
}
