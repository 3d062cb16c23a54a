package selnenor.vault.core.vault.objective.greed.cluster;

import java.util.ArrayList;
import java.util.List;

// Describes the shape of a cluster of rooms within a 3x3 area, including:
//
// * the room the cluster is entered through (entry room)
// * the direction travelled from the entry room into the cluster (travel direction)
// * the subset of the cluster's four corners that are filled with rooms (corner mask)
public record ClusterShape(RoomSpot entry, TravelDirection travel, int cornerMask) {
	public ClusterShape(RoomSpot entry, TravelDirection travel, int cornerMask) {
		// A mask outside 0..15 would set bits for corners that do not exist.
		if(cornerMask < ClusterCorner.NO_CORNERS_MASK || cornerMask > ClusterCorner.ALL_CORNERS_MASK) {
			throw new IllegalArgumentException("Corner mask must be between " + ClusterCorner.NO_CORNERS_MASK + " and "
				+ ClusterCorner.ALL_CORNERS_MASK + ", got " + cornerMask);
		}

		this.entry = entry;
		this.travel = travel;
		this.cornerMask = cornerMask;
	}

	// The shape of the cluster entered through the given seal, with the given corner mask.
	public static ClusterShape enteredThrough(SealSpot sealSpot, int cornerMask) {
		return new ClusterShape(sealSpot.nextEntry(), sealSpot.exitDirection(), cornerMask);
	}

	// The cluster's center room is one step past the entry room along the travel direction.
	public RoomSpot center() {
		return this.entry.step(this.travel);
	}

	// The room next to the center in the direction of the given exit.
	public RoomSpot exitRoom(ClusterExit exit) {
		return this.center().step(exit.exitDirection(this.travel));
	}

	// The seal leading out of the cluster through the given exit.
	public SealSpot sealSpot(ClusterExit exit) {
		return new SealSpot(this.exitRoom(exit), exit.exitDirection(this.travel));
	}

	// Back corners sit beside the entry room, far corners beside the forward exit room. The mask is not checked
	// here - check hasCorner() first.
	public RoomSpot cornerRoom(ClusterCorner corner) {
		return switch(corner) {
			case BACK_LEFT -> this.entry.step(this.travel.left());
			case BACK_RIGHT -> this.entry.step(this.travel.right());
			case FAR_LEFT -> this.exitRoom(ClusterExit.FORWARD).step(this.travel.left());
			case FAR_RIGHT -> this.exitRoom(ClusterExit.FORWARD).step(this.travel.right());
		};
	}

	public boolean hasCorner(ClusterCorner corner) {
		return corner.isIn(this.cornerMask);
	}

	// Every room of this cluster: the entry room, center, the three exit rooms, and each corner enabled by the
	// mask.
	public List<RoomSpot> rooms() {
		// Capacity 9 covers the full 3x3 area when all four corners are set.
		List<RoomSpot> rooms = new ArrayList<>(9);
		rooms.add(this.entry);
		rooms.add(this.center());
		rooms.add(this.exitRoom(ClusterExit.LEFT));
		rooms.add(this.exitRoom(ClusterExit.FORWARD));
		rooms.add(this.exitRoom(ClusterExit.RIGHT));

		for(ClusterCorner corner : ClusterCorner.values()) {
			if(this.hasCorner(corner)) {
				rooms.add(this.cornerRoom(corner));
			}
		}

		return rooms;
	}

	// Every link of this cluster: the entry room connects to the center, the center to the three exit rooms, and
	// each enabled corner to its two adjacent rooms.
	public List<RoomLink> links() {
		RoomSpot center = this.center();
		RoomSpot left = this.exitRoom(ClusterExit.LEFT);
		RoomSpot forward = this.exitRoom(ClusterExit.FORWARD);
		RoomSpot right = this.exitRoom(ClusterExit.RIGHT);

		// 12 is the most links possible: four fixed links plus two per corner.
		List<RoomLink> links = new ArrayList<>(12);
		links.add(new RoomLink(this.entry, center));
		links.add(new RoomLink(center, left));
		links.add(new RoomLink(center, forward));
		links.add(new RoomLink(center, right));

		for(ClusterCorner corner : ClusterCorner.values()) {
			if(!this.hasCorner(corner)) {
				continue;
			}

			RoomSpot cornerRoom = this.cornerRoom(corner);

			// Each corner touches exactly two cluster rooms side by side. Back corners touch the
			// entry room and a side exit, and far corners touch the forward exit and a side exit.
			switch(corner) {
				case BACK_LEFT -> {
					links.add(new RoomLink(cornerRoom, left));
					links.add(new RoomLink(cornerRoom, this.entry));
				}
				case BACK_RIGHT -> {
					links.add(new RoomLink(cornerRoom, right));
					links.add(new RoomLink(cornerRoom, this.entry));
				}
				case FAR_LEFT -> {
					links.add(new RoomLink(cornerRoom, forward));
					links.add(new RoomLink(cornerRoom, left));
				}
				case FAR_RIGHT -> {
					links.add(new RoomLink(cornerRoom, forward));
					links.add(new RoomLink(cornerRoom, right));
				}
			}
		}

		return links;
	}

	public int roomCount() {
		// Five fixed rooms plus one per set corner; mask 0b0101 gives 7.
		return 5 + Integer.bitCount(this.cornerMask);
	}

	public boolean contains(RoomSpot spot) {
		// Rebuilds the room list on every call.
		return this.rooms().contains(spot);
	}
}
