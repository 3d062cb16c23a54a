/*
 * Holds the stored layout of a Greed vault and answers queries over it. Clusters and seals are
 * stored lists. Links between a cluster and earlier clusters are computed from the clusters' room
 * shapes, leaving out any room pair that a seal's tunnel spans. Law stacks are counted only from
 * seals in the CHOSEN state. Pending region cells live in two parallel int lists, which
 * addPendingCell keeps equal in length. The plot grid itself is never stored: only its anchor is,
 * and rebuildGrid recreates the grid by occupying the start plot and the plot of every cluster
 * centre.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.compound.IntList;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.objective.greed.cluster.PlotGrid;
import selnenor.vault.core.vault.objective.greed.cluster.RoomLink;
import selnenor.vault.core.vault.objective.greed.cluster.RoomSpot;
import selnenor.vault.core.vault.objective.greed.cluster.SealSpot;
import selnenor.vault.core.vault.objective.greed.cluster.StartCluster;
import selnenor.vault.core.vault.objective.greed.cluster.TravelDirection;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * The layout plan of a Greed vault: the planned clusters, their seals, the pending region cells
 * and the grid anchor from which a {@link PlotGrid} is rebuilt via {@link #rebuildGrid()}.
 */
public class GreedClusterPlan extends DataObject<GreedClusterPlan> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    /**
     * Both anchor coordinates must be present for hasGrid to report a grid, and setGridAnchor
     * always writes them together.
     */
    public static final FieldKey<Integer> GRID_ANCHOR_X = FieldKey.of("grid_anchor_x", Integer.class)
            .with(Version.v1_68, Adapters.INT, DISK.all())
            .register(FIELDS);

    public static final FieldKey<Integer> GRID_ANCHOR_Z = FieldKey.of("grid_anchor_z", Integer.class)
            .with(Version.v1_68, Adapters.INT, DISK.all())
            .register(FIELDS);

    public static final FieldKey<GreedCluster.ClusterList> CLUSTERS = FieldKey.of("clusters", GreedCluster.ClusterList.class)
            .with(Version.v1_68, CompoundAdapter.of(GreedCluster.ClusterList::new), DISK.all())
            .register(FIELDS);

    /**
     * Flagged for CLIENT as well as DISK, unlike the other fields of this plan.
     */
    public static final FieldKey<GreedSeal.SealList> SEALS = FieldKey.of("seals", GreedSeal.SealList.class)
            .with(Version.v1_68, CompoundAdapter.of(GreedSeal.SealList::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Region cells (parallel x/z lists) that have become pending.
     */
    public static final FieldKey<IntList> PENDING_CELLS_X = FieldKey.of("pending_cells_x", IntList.class)
            .with(Version.v1_68, CompoundAdapter.of(IntList::create), DISK.all())
            .register(FIELDS);

    /**
     * Entry i here pairs with entry i of PENDING_CELLS_X, so the two lists must stay the same
     * length.
     */
    public static final FieldKey<IntList> PENDING_CELLS_Z = FieldKey.of("pending_cells_z", IntList.class)
            .with(Version.v1_68, CompoundAdapter.of(IntList::create), DISK.all())
            .register(FIELDS);

    public static final FieldKey<ResourceLocation> START_THEME = FieldKey.of("start_theme", ResourceLocation.class)
            .with(Version.v1_68, Adapters.IDENTIFIER, DISK.all())
            .register(FIELDS);

    /**
     * The constructor does not set this field, and getSealSetsWithoutTime reads its absence as 0.
     */
    public static final FieldKey<Integer> SEAL_SETS_WITHOUT_TIME = FieldKey.of("seal_sets_without_time", Integer.class)
            .with(Version.v1_79, Adapters.INT_SEGMENTED_7, DISK.all())
            .register(FIELDS);

    /**
     * Creates empty cluster, seal and pending-cell lists so their getters never meet an absent
     * field; the anchor, start theme and seal set count stay unset until they are assigned.
     */
    public GreedClusterPlan() {
        this.set(CLUSTERS, new GreedCluster.ClusterList());
        this.set(SEALS, new GreedSeal.SealList());
        this.set(PENDING_CELLS_X, IntList.create());
        this.set(PENDING_CELLS_Z, IntList.create());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public List<GreedCluster> getClusters() {
        return this.get(CLUSTERS);
    }

    public List<GreedSeal> getSeals() {
        return this.get(SEALS);
    }

    /**
     * Returns the {@link RoomLink}s from the rooms of the given cluster to neighbouring rooms of
     * earlier clusters, <b>minus the tunnels covered by a seal</b>.
     */
    public List<RoomLink> getLinksToEarlierClusters(int clusterIndex) {
        // Example: for clusterIndex 0 there are no earlier rooms, so the result is empty; an index
        // past the last cluster makes clusters.get throw.
        List<GreedCluster> clusters = this.getClusters();

        // A set gives quick neighbour lookups across the rooms of all earlier clusters.
        Set<RoomSpot> earlierRooms = new HashSet<>();
        for (int i = 0; i < clusterIndex; i++) {
            earlierRooms.addAll(clusters.get(i).getShape().rooms());
        }

        List<RoomLink> links = new ArrayList<>();
        for (RoomSpot room : clusters.get(clusterIndex).getShape().rooms()) {
            for (TravelDirection direction : TravelDirection.values()) {
                // A room that borders earlier rooms on two sides yields two links, one per
                // direction.
                RoomSpot neighbour = room.step(direction);
                if (earlierRooms.contains(neighbour) && !this.isSealTunnel(room, neighbour)) {
                    links.add(new RoomLink(room, neighbour));
                }
            }
        }

        return links;
    }

    /**
     * A seal spot is directional, from exitRoom to nextEntry, so both orders are tested and a
     * sealed tunnel blocks the link either way; every call scans all seals.
     */
    private boolean isSealTunnel(RoomSpot room, RoomSpot neighbour) {
        for (GreedSeal seal : this.getSeals()) {
            SealSpot spot = seal.getSpot();
            boolean outward = spot.exitRoom().equals(room) && spot.nextEntry().equals(neighbour);
            boolean inward = spot.exitRoom().equals(neighbour) && spot.nextEntry().equals(room);
            if (outward || inward) {
                return true;
            }
        }

        return false;
    }

    /**
     * {@link #SEAL_SETS_WITHOUT_TIME}, defaulting to 0 when absent.
     */
    public int getSealSetsWithoutTime() {
        return this.has(SEAL_SETS_WITHOUT_TIME) ? this.get(SEAL_SETS_WITHOUT_TIME) : 0;
    }

    public void setSealSetsWithoutTime(int count) {
        // Negative counts are clamped, so setting -2 stores 0.
        this.set(SEAL_SETS_WITHOUT_TIME, Math.max(0, count));
    }

    /**
     * The number of stacks of a law - one per chosen seal granting it.
     */
    public int getLawStacks(GreedLaw law) {
        // Counts seals that are CHOSEN and whose perks carry this exact law: two chosen seals
        // granting it give 2 stacks, while open or unchosen seals add nothing.
        return (int) this.getSeals().stream()
                .filter(seal -> seal.getState() == GreedSeal.State.CHOSEN)
                .filter(seal -> seal.getPerks().getLaw().filter(law::equals).isPresent())
                .count();
    }

    /**
     * All laws in effect with their stack count.
     */
    public Map<GreedLaw, Integer> getActiveLaws() {
        // EnumMap keeps the laws in declaration order. Laws with zero stacks are left out, so an
        // empty map means no law is active. Each law rescans all seals.
        Map<GreedLaw, Integer> laws = new EnumMap<>(GreedLaw.class);
        for (GreedLaw law : GreedLaw.values()) {
            int stacks = this.getLawStacks(law);
            if (stacks > 0) {
                laws.put(law, stacks);
            }
        }

        return laws;
    }

    public List<GreedSeal> getOpenSeals() {
        // Stream.toList returns an unmodifiable list, so callers cannot add to it.
        return this.getSeals().stream().filter(GreedSeal::isOpen).toList();
    }

    public Optional<GreedSeal> findOpenSealAt(BlockPos pos) {
        // When several open seals cover the position, the first one in list order wins.
        return this.getSeals().stream().filter(seal -> seal.isOpen() && seal.isOnFace(pos)).findFirst();
    }

    public IntList getPendingCellsX() {
        return this.get(PENDING_CELLS_X);
    }

    public IntList getPendingCellsZ() {
        return this.get(PENDING_CELLS_Z);
    }

    /**
     * Skips cells that are already present and always appends to both lists together, so index i
     * in each still names one cell; adding (3, 4) twice stores it once.
     */
    public void addPendingCell(int x, int z) {
        if (this.isPendingCell(x, z)) {
            return;
        }

        this.getPendingCellsX().add(x);
        this.getPendingCellsZ().add(z);
    }

    /**
     * A cell matches only when both coordinates agree at the same index, so (3, 5) is not found
     * from separate entries (3, 4) and (1, 5).
     */
    public boolean isPendingCell(int x, int z) {
        IntList ax = this.getPendingCellsX();
        IntList az = this.getPendingCellsZ();
        for (int i = 0; i < ax.size(); i++) {
            if (ax.get(i) == x && az.get(i) == z) {
                return true;
            }
        }

        return false;
    }

    public Optional<ResourceLocation> getStartTheme() {
        return this.has(START_THEME) ? Optional.of(this.get(START_THEME)) : Optional.empty();
    }

    public void setStartTheme(ResourceLocation theme) {
        this.set(START_THEME, theme);
    }

    public boolean hasGrid() {
        return this.has(GRID_ANCHOR_X) && this.has(GRID_ANCHOR_Z);
    }

    /**
     * Only the anchor's coordinates are stored; the grid itself is recreated on demand.
     */
    public void setGridAnchor(RoomSpot anchorCenter) {
        this.set(GRID_ANCHOR_X, anchorCenter.x());
        this.set(GRID_ANCHOR_Z, anchorCenter.z());
    }

    /**
     * Rebuilds the grid from the anchor, occupying the start plot and all planned cluster centres.
     */
    public Optional<PlotGrid> rebuildGrid() {
        // If either coordinate is missing, no grid can be built.
        if (!this.hasGrid()) {
            return Optional.empty();
        }

        // Builds a new grid on every call, so plots occupied on the returned grid are not kept in
        // the plan.
        PlotGrid grid = new PlotGrid(new RoomSpot(this.get(GRID_ANCHOR_X), this.get(GRID_ANCHOR_Z)));

        // The start room's plot is taken before any cluster's plot, even when no clusters are
        // planned yet.
        grid.occupy(grid.plotOf(StartCluster.START_ROOM));

        // Each cluster claims only the plot that holds its shape's centre.
        for (GreedCluster cluster : this.getClusters()) {
            grid.occupy(grid.plotOf(cluster.getShape().center()));
        }

        return Optional.of(grid);
    }
}
