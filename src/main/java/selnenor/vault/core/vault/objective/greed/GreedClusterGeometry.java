/*
 * Places a cluster's rooms on the region grid, spaced roomStepInCells() apart so that tunnelSpan
 * tunnel cells fit between neighbouring rooms. Every tunnel is derived from a start room and a
 * direction, and links and seals both reuse that path. A seal's cell, its face and its bounds all
 * come from the tunnel leaving its exit room. buildOrder lists every cell of a cluster so that
 * rooms appear in list order, each after the tunnel that reaches it when one exists.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.objective.greed.cluster.ClusterShape;
import selnenor.vault.core.vault.objective.greed.cluster.RoomLink;
import selnenor.vault.core.vault.objective.greed.cluster.RoomSpot;
import selnenor.vault.core.vault.objective.greed.cluster.SealSpot;
import selnenor.vault.core.vault.objective.greed.cluster.TravelDirection;
import selnenor.vault.core.world.generator.GridCellFaces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

// Converts room lattice positions to region coordinates with a fixed step of tunnelSpan+1 regions;
// tunnel cells sit at the intermediate region positions.
public record GreedClusterGeometry(int tunnelSpan, int cellSizeX, int cellSizeZ) {

    /**
     * Equals roomStepInCells() when tunnelSpan is 1.
     */
    public static final int CLIENT_ROOM_STEP_IN_CELLS = 2;

    /**
     * For example, tunnelSpan 2 gives a step of 3, so rooms sit at region 0, 3, 6 and the tunnel
     * cells between the first two rooms at 1 and 2.
     */
    public int roomStepInCells() {
        return this.tunnelSpan + 1;
    }

    /**
     * Room (1, -2) with tunnelSpan 1 maps to region (2, -4).
     */
    public RegionPos regionOf(RoomSpot room) {
        return RegionPos.of(
            room.x() * this.roomStepInCells(),
            room.z() * this.roomStepInCells(),
            this.cellSizeX,
            this.cellSizeZ
        );
    }

    // Tunnel cells strictly between two adjacent rooms, in walking order from `from`.
    public List<RegionPos> tunnelCells(RoomSpot from, TravelDirection direction) {
        // A tunnelSpan of 0 yields an empty list, which makes the get(0) calls in sealCell and
        // sealTunnelBounds throw.
        List<RegionPos> cells = new ArrayList<>(this.tunnelSpan);
        for (int step = 1; step <= this.tunnelSpan; step++) {
            // From room x 1 with step 2 and stepX 1, the one cell of a span-1 tunnel is x 3, just
            // before the next room at x 4.
            cells.add(RegionPos.of(
                from.x() * this.roomStepInCells() + step * direction.getStepX(),
                from.z() * this.roomStepInCells() + step * direction.getStepZ(),
                this.cellSizeX,
                this.cellSizeZ
            ));
        }
        return cells;
    }

    public List<RegionPos> tunnelCells(RoomLink link) {
        // The sign reduces the room offset to a unit step, and the cells always run from
        // link.first() toward link.second().
        int stepX = Integer.signum(link.second().x() - link.first().x());
        int stepZ = Integer.signum(link.second().z() - link.first().z());
        return this.tunnelCells(link.first(), directionOf(stepX, stepZ));
    }

    // The cell holding a seal: the first cell of the tunnel leaving the room.
    public RegionPos sealCell(SealSpot seal) {
        return this.tunnelCells(seal.exitRoom(), seal.exitDirection()).get(0);
    }

    /**
     * The opposite of the exit direction, converted by serialized name.
     */
    public net.minecraft.core.Direction sealFaceDirection(SealSpot seal) {
        return toDirection(seal.exitDirection().opposite());
    }

    // The seal cell's face pointing back toward the exit room.
    public BoundingBox sealFace(SealSpot seal) {
        return GridCellFaces.getFace(this.sealCell(seal), this.sealFaceDirection(seal));
    }

    // Box spanning every cell of the seal's tunnel.
    public BoundingBox sealTunnelBounds(SealSpot seal) {
        List<RegionPos> cells = this.tunnelCells(seal.exitRoom(), seal.exitDirection());
        // Only X and Z are widened; Y is kept from the first box, which is valid because
        // cellBounds gives every cell the same height range.
        BoundingBox bounds = cellBounds(cells.get(0));
        for (RegionPos cell : cells.subList(1, cells.size())) {
            BoundingBox box = cellBounds(cell);
            bounds = new BoundingBox(
                Math.min(bounds.m_162395_(), box.m_162395_()), bounds.m_162396_(), Math.min(bounds.m_162398_(), box.m_162398_()),
                Math.max(bounds.m_162399_(), box.m_162399_()), bounds.m_162400_(), Math.max(bounds.m_162401_(), box.m_162401_())
            );
        }
        return bounds;
    }

    private static BoundingBox cellBounds(RegionPos cell) {
        // The box covers the full cell footprint with inclusive maxima, hence size minus 1, and a
        // fixed height of 1 to 62.
        BlockPos min = cell.toBlockPos();
        return new BoundingBox(min.m_123341_(), 1, min.m_123343_(),
            min.m_123341_() + cell.getSizeX() - 1, 62, min.m_123343_() + cell.getSizeZ() - 1);
    }

    // The order cells enter the vault build: the first room, then each later room preceded by a tunnel
    // to an already built room, then the remaining internal tunnels, the tunnels toward earlier
    // clusters and finally the offered seal tunnels.
    public List<RegionPos> buildOrder(ClusterShape shape, List<RoomLink> linksToEarlierClusters, List<SealSpot> offeredSeals) {
        List<RegionPos> order = new ArrayList<>();
        List<RoomSpot> rooms = shape.rooms();
        List<RoomLink> unusedLinks = new ArrayList<>(shape.links());
        java.util.Set<RoomSpot> builtRooms = new java.util.HashSet<>();
        // An empty rooms list throws here.
        order.add(this.regionOf(rooms.get(0)));
        builtRooms.add(rooms.get(0));
        for (RoomSpot room : rooms.subList(1, rooms.size())) {
            // Takes the first link, in shape.links() order, that joins this room to an already
            // built room. If there is none, the room is still appended but without a tunnel before
            // it.
            unusedLinks.stream()
                .filter(link -> (link.first().equals(room) && builtRooms.contains(link.second()))
                    || (link.second().equals(room) && builtRooms.contains(link.first())))
                .findFirst()
                .ifPresent(link -> {
                    // When the new room is link.first(), these cells run from the new room toward
                    // the built one.
                    order.addAll(this.tunnelCells(link));
                    unusedLinks.remove(link);
                });
            order.add(this.regionOf(room));
            builtRooms.add(room);
        }
        unusedLinks.forEach(link -> order.addAll(this.tunnelCells(link)));
        linksToEarlierClusters.forEach(link -> order.addAll(this.tunnelCells(link)));
        offeredSeals.forEach(seal -> order.addAll(this.tunnelCells(seal.exitRoom(), seal.exitDirection())));
        return order;
    }

    public static net.minecraft.core.Direction toDirection(TravelDirection direction) {
        return net.minecraft.core.Direction.m_122402_(direction.getSerializedName());
    }

    public static TravelDirection fromDirection(net.minecraft.core.Direction direction) {
        return TravelDirection.fromSerializedName(direction.m_7912_());
    }

    /**
     * Linear search over all directions; throws when no TravelDirection has exactly this step, for
     * example (0, 0) for a link from a room to itself.
     */
    private static TravelDirection directionOf(int stepX, int stepZ) {
        for (TravelDirection direction : TravelDirection.values()) {
            if (direction.getStepX() == stepX && direction.getStepZ() == stepZ) {
                return direction;
            }
        }
        throw new IllegalArgumentException("Rooms " + stepX + "," + stepZ + " apart are not lattice neighbours");
    }
}
