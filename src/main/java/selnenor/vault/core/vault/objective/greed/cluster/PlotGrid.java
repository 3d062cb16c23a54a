package selnenor.vault.core.vault.objective.greed.cluster;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

// A grid of Plots, each a square of three-by-three Room spots, centered relative to an anchor center. Tracks which
// Plots are occupied by clusters.
public final class PlotGrid {
	public static final int PLOT_SIZE_IN_ROOMS = 3;

	private final RoomSpot anchorCenter;
	/**
	 * Insertion order is kept, so getOccupiedPlots iterates in the order plots were occupied.
	 */
	private final Set<PlotPos> occupiedPlots = new LinkedHashSet<>();

	// The anchor center is the center of Plot (0, 0); all other plots are defined relative to it.
	public PlotGrid(RoomSpot anchorCenter) {
		this.anchorCenter = anchorCenter;
	}

	public RoomSpot getAnchorCenter() {
		return this.anchorCenter;
	}

	// The Plot a Room spot falls into, relative to the anchor; the offset of 1 makes each plot's center the middle
	// of its three spots.
	public PlotPos plotOf(RoomSpot spot) {
		return new PlotPos(
			Math.floorDiv(spot.x() - this.anchorCenter.x() + 1, PLOT_SIZE_IN_ROOMS),
			Math.floorDiv(spot.z() - this.anchorCenter.z() + 1, PLOT_SIZE_IN_ROOMS)
		);
	}

	public RoomSpot centerOf(PlotPos plot) {
		return new RoomSpot(
			this.anchorCenter.x() + plot.x() * PLOT_SIZE_IN_ROOMS,
			this.anchorCenter.z() + plot.z() * PLOT_SIZE_IN_ROOMS
		);
	}

	public boolean isOccupied(PlotPos plot) {
		return this.occupiedPlots.contains(plot);
	}

	public void occupy(PlotPos plot) {
		// Occupying a plot twice throws rather than being ignored.
		if(!this.occupiedPlots.add(plot)) {
			throw new IllegalStateException("Plot " + plot + " is already occupied");
		}
	}

	public Set<PlotPos> getOccupiedPlots() {
		return Collections.unmodifiableSet(this.occupiedPlots);
	}

	// Whether the cluster behind this seal can be placed: its center must land exactly on a plot center, and that
	// plot must lead to open space.
	public boolean canOffer(SealSpot seal) {
		// A cluster spans one room around its center, so an off-center landing would straddle
		// neighbouring plots.
		RoomSpot nextCenter = seal.nextCenter();
		PlotPos plot = this.plotOf(nextCenter);

		// must land exactly on the center of the plot it lands in
		if(!this.centerOf(plot).equals(nextCenter)) {
			return false;
		}

		return this.leadsToOpenSpace(plot);
	}

	// Breadth-first search through unoccupied plots from the candidate; succeeds once a plot on or outside the
	// border around the occupied plots is reached, so the candidate is not enclosed.
	public boolean leadsToOpenSpace(PlotPos candidate) {
		if(this.isOccupied(candidate)) {
			return false;
		}

		// With nothing occupied there is no border to compute, and any plot is open.
		if(this.occupiedPlots.isEmpty()) {
			return true;
		}

		OpenSpaceBorder border = OpenSpaceBorder.around(this.occupiedPlots);
		Deque<PlotPos> frontier = new ArrayDeque<>();
		Set<PlotPos> visited = new HashSet<>();
		frontier.add(candidate);
		visited.add(candidate);

		while(!frontier.isEmpty()) {
			PlotPos current = frontier.poll();

			// The border lies one plot beyond the occupied bounding box, so reaching it means the
			// candidate is not walled in. Free plots inside the border are finite, so the search
			// ends.
			if(border.isOnOrOutside(current)) {
				return true;
			}

			for(TravelDirection direction : TravelDirection.values()) {
				PlotPos neighbour = new PlotPos(current.x() + direction.getStepX(), current.z() + direction.getStepZ());

				// Occupied plots act as walls. visited.add returns false for plots already queued,
				// so each plot is enqueued once.
				if(!this.isOccupied(neighbour) && visited.add(neighbour)) {
					frontier.add(neighbour);
				}
			}
		}

		return false;
	}

	// The bounding box of all occupied plots, expanded by one plot on each side.
	private record OpenSpaceBorder(int minX, int maxX, int minZ, int maxZ) {
		private static OpenSpaceBorder around(Set<PlotPos> occupiedPlots) {
			int minX = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int minZ = Integer.MAX_VALUE;
			int maxZ = Integer.MIN_VALUE;

			for(PlotPos plot : occupiedPlots) {
				minX = Math.min(minX, plot.x());
				maxX = Math.max(maxX, plot.x());
				minZ = Math.min(minZ, plot.z());
				maxZ = Math.max(maxZ, plot.z());
			}

			return new OpenSpaceBorder(minX - 1, maxX + 1, minZ - 1, maxZ + 1);
		}

		private boolean isOnOrOutside(PlotPos plot) {
			// Comparisons are inclusive, so a plot on the expanded edge itself already counts as
			// open.
			return plot.x() <= this.minX || plot.x() >= this.maxX || plot.z() <= this.minZ || plot.z() >= this.maxZ;
		}

	}
}
