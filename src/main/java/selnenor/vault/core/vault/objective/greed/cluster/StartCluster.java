package selnenor.vault.core.vault.objective.greed.cluster;

import java.util.Arrays;
import java.util.List;

// The starting point: the start room at the origin and the first room in front of it, from which the first
// three seals lead out.
public final class StartCluster {
	public static final RoomSpot START_ROOM = new RoomSpot(0, 0);

	private StartCluster() {}

	// The room one step from the start room in the facing direction.
	public static RoomSpot firstRoom(TravelDirection facing) {
		return START_ROOM.step(facing);
	}

	// The three seals leading out of the first room - one per cluster exit.
	public static List<SealSpot> seals(TravelDirection facing) {
		RoomSpot firstRoom = firstRoom(facing);
		// Seals follow ClusterExit order: LEFT, FORWARD, RIGHT.
		return Arrays.stream(ClusterExit.values()).map(exit -> new SealSpot(firstRoom, exit.exitDirection(facing))).toList();
	}

	// The plot grid anchored at the center of the cluster behind the chosen seal, with the start plot and that
	// cluster's plot already occupied.
	public static PlotGrid gridAfterFirstPick(TravelDirection facing, SealSpot chosenSeal) {
		if(!seals(facing).contains(chosenSeal)) {
			throw new IllegalArgumentException("Seal " + chosenSeal + " is not one of the start seals for facing " + facing);
		}

		// Anchoring at the chosen cluster's center makes that center plot (0, 0).
		PlotGrid grid = new PlotGrid(chosenSeal.nextCenter());

		// Example facing NORTH with the FORWARD seal: the anchor is (0,-3), and both (0,0) and
		// (0,-1) fall into plot (0,1).
		PlotPos startPlot = grid.plotOf(START_ROOM);
		PlotPos firstRoomPlot = grid.plotOf(firstRoom(facing));

		// the start room and the first room must share one plot
		if(!startPlot.equals(firstRoomPlot)) {
			throw new IllegalStateException("Start room plot " + startPlot + " and first room plot " + firstRoomPlot
				+ " differ for facing " + facing + " and seal " + chosenSeal);
		}

		grid.occupy(startPlot);
		// Always plot (0, 0), since the anchor is this same center.
		grid.occupy(grid.plotOf(chosenSeal.nextCenter()));
		return grid;
	}
}
