/*
 * Gathers the greed data the vault map needs, keyed by map room cell, and then answers per-room
 * questions for the map. of(vault) finds the greed objective. From its cluster plan it collects
 * the sealed sides of open seals, the tints of rooms in chosen clusters and the rooms holding
 * Event Cake spots, and it takes found matrix rooms straight from the objective. getRoomTint and
 * getMarkers look a room up by room.getPos(), so every key must use the same cell coordinates and
 * the same y as those positions. Vaults without the objective all share the empty NONE instance.
 */
package selnenor.vault.client.map;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.GreedClusterPlan;
import selnenor.vault.core.vault.objective.greed.GreedEventCake;
import selnenor.vault.core.vault.objective.greed.GreedSeal;
import selnenor.vault.core.vault.objective.greed.cluster.ClusterShape;
import selnenor.vault.core.vault.objective.greed.cluster.RoomSpot;
import selnenor.vault.core.vault.objective.greed.cluster.TravelDirection;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.util.VectorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * What the vault map shows about greed: which sides of a room are sealed, the tint of rooms in
 * chosen clusters, where the Event Cake is, and which rooms hold a found matrix.
 *
 * Room spots of the cluster plan are doubled to match the map's room cells; the matrix rooms come
 * off the objective already in map room cells.
 *
 * @see GreedRushObjective
 * @see VaultMapData
 */
@OnlyIn(Dist.CLIENT)
public final class GreedMapMarkers {
    /**
     * How far a cluster tint is lifted towards white.
     */
    private static final float ROOM_TINT_LIFT_TOWARD_WHITE = 0.4F;

    /** The markers of a vault without a greed objective. */
    private static final GreedMapMarkers NONE = new GreedMapMarkers(Map.of(), List.of(), Map.of(),
            List.of());

    /**
     * Holds one entry for each open seal, filed under its exit room. A room sealed on two sides
     * therefore lists two directions, and each of them becomes its own marker.
     */
    private final Map<BlockPos, List<TravelDirection>> sealedSidesByRoomCell;
    /**
     * Only checked with contains, which looks through the list one element at a time.
     */
    private final List<BlockPos> foundMatrixRoomCells;
    /** Tint per room of a chosen cluster. */
    private final Map<BlockPos, Integer> tintByRoomCell;
    /**
     * Two cake spots in one room add the cell twice, but getMarkers still adds a single cake
     * marker because it only checks contains.
     */
    private final List<BlockPos> eventCakeRoomCells;

    private GreedMapMarkers(Map<BlockPos, List<TravelDirection>> sealedSidesByRoomCell,
            List<BlockPos> foundMatrixRoomCells, Map<BlockPos, Integer> tintByRoomCell,
            List<BlockPos> eventCakeRoomCells) {
        // The constructor keeps the collections it is given, so these are the same objects the
        // finder methods or the objective returned.
        this.sealedSidesByRoomCell = sealedSidesByRoomCell;
        this.foundMatrixRoomCells = foundMatrixRoomCells;
        this.tintByRoomCell = tintByRoomCell;
        this.eventCakeRoomCells = eventCakeRoomCells;
    }

    /**
     * Reads the greed markers off the vault's greed objective, or none if it has no such objective.
     */
    public static GreedMapMarkers of(Vault vault) {
        // getClusterPlan is asked three times. Each time an absent plan gives an empty map or
        // list, so a vault with the objective but no plan still shows its found matrix rooms.
        return GreedRushObjective.findInVault(vault)
                .map(objective -> new GreedMapMarkers(
                        objective.getClusterPlan().map(GreedMapMarkers::findSealedSides).orElse(Map.of()),
                        objective.getFoundMatrixRooms(),
                        objective.getClusterPlan().map(GreedMapMarkers::findBoughtClusterTints).orElse(Map.of()),
                        objective.getClusterPlan().map(plan -> GreedMapMarkers.findEventCakeRooms(vault, plan)).orElse(List.of())))
                .orElse(NONE);
    }

    /**
     * Groups the exit directions of the plan's open seals by doubled exit room. For example, a
     * seal whose exit room is (3, 5) is filed under cell (6, 0, 10).
     */
    private static Map<BlockPos, List<TravelDirection>> findSealedSides(GreedClusterPlan plan) {
        Map<BlockPos, List<TravelDirection>> sealedSides = new HashMap<>();

        for (GreedSeal seal : plan.getOpenSeals()) {
            // The list for a room is created when its first seal arrives; later seals in the same
            // room are appended to it.
            sealedSides.computeIfAbsent(toMapRoomCell(seal.getSpot().exitRoom()), cell -> new ArrayList<>())
                    .add(seal.getSpot().exitDirection());
        }

        return sealedSides;
    }

    /**
     * Every room of a chosen cluster, mapped to the lifted theme colour of its seal.
     */
    private static Map<BlockPos, Integer> findBoughtClusterTints(GreedClusterPlan plan) {
        List<GreedSeal> seals = plan.getSeals();

        // A plan with no seal list yields no tints rather than throwing.
        if (seals == null) {
            return Map.of();
        }

        Map<BlockPos, Integer> tints = new HashMap<>();

        for (GreedSeal seal : seals) {
            // Only CHOSEN seals tint their clusters; seals in any other state are skipped.
            if (seal.getState() != GreedSeal.State.CHOSEN) {
                continue;
            }

            // Every room of one cluster gets the same colour: the seal's theme colour lifted by
            // 0.4 toward white.
            int tint = ColorUtil.liftTowardWhite(seal.getThemeColor(), ROOM_TINT_LIFT_TOWARD_WHITE);

            for (RoomSpot room : ClusterShape.enteredThrough(seal.getSpot(), seal.getCornerMask()).rooms()) {
                // put overwrites, so if two chosen clusters cover one room, the seal that comes
                // later in the list decides its tint.
                tints.put(toMapRoomCell(room), tint);
            }
        }

        return tints;
    }

    /**
     * Every room that holds an Event Cake spot of a chosen cluster, found from the spots and the
     * grid's cell size.
     */
    private static List<BlockPos> findEventCakeRooms(Vault vault, GreedClusterPlan plan) {
        List<GreedSeal> seals = plan.getSeals();

        // The cell sizes come only from a GridGenerator, so any other generator, like a missing
        // seal list, gives no cake rooms.
        if (seals == null || !(vault.get(Vault.WORLD).get(WorldManager.GENERATOR) instanceof GridGenerator generator)) {
            return List.of();
        }

        int cellSizeX = generator.get(GridGenerator.CELL_X);
        int cellSizeZ = generator.get(GridGenerator.CELL_Z);
        List<BlockPos> cakeRooms = new ArrayList<>();

        for (GreedSeal seal : seals) {
            if (seal.getState() != GreedSeal.State.CHOSEN) {
                continue;
            }

            for (BlockPos cakePos : seal.getEventCake().map(GreedEventCake::getSpots).orElse(List.of())) {
                // Block positions are turned into room cells with the grid's cell sizes and are
                // not passed through toMapRoomCell, unlike the plan's room spots.
                RegionPos cakeRoom = RegionPos.ofBlockPos(cakePos, cellSizeX, cellSizeZ);
                // y is 0, as in toMapRoomCell, so contains compares positions of the same shape.
                cakeRooms.add(new BlockPos(cakeRoom.m_123341_(), 0, cakeRoom.m_123343_()));
            }
        }

        return cakeRooms;
    }

    /** Doubles a room spot's coordinates into the map's room cell. */
    private static BlockPos toMapRoomCell(RoomSpot room) {
        // For example, room spot (2, 3) becomes map cell (4, 0, 6).
        return new BlockPos(room.x() * 2, 0, room.z() * 2);
    }

    /**
     * The tint a room's plate takes on the map, if a chosen cluster claims it. Only common rooms
     * are tinted.
     */
    public OptionalInt getRoomTint(VaultMapData.Room room, TextureAtlasRegion roomIcon) {
        // The tint is looked up first, but it only counts if the icon test below also passes.
        Integer tint = this.tintByRoomCell.get(room.getPos());

        // The icons are compared by identity, so a room in a chosen cluster with any other icon
        // gets no tint.
        boolean commonRoom = roomIcon == ScreenTextures.MAP_ROOM_COMMON
                || roomIcon == ScreenTextures.SIMPLE_MAP_ROOM_COMMON;

        // An empty result covers both an untinted room and a tinted room that is not common.
        return tint != null && commonRoom ? OptionalInt.of(tint) : OptionalInt.empty();
    }

    /**
     * The greed markers of this room: a found matrix, an Event Cake, and a seal on every sealed side.
     */
    public List<TextureAtlasRegion> getMarkers(VaultMapData.Room room, float rotationOffset) {
        List<TextureAtlasRegion> markers = new ArrayList<>();

        // Markers are added in a fixed order: matrix first, then cake, then one seal per sealed
        // side.
        if (this.foundMatrixRoomCells.contains(room.getPos())) {
            markers.add(ScreenTextures.MAP_GREED_MATRIX);
        }

        if (this.eventCakeRoomCells.contains(room.getPos())) {
            markers.add(ScreenTextures.MAP_ROOM_CAKE_TARGET);
        }

        // A room with no sealed sides gets an empty default, so no null check is needed.
        for (TravelDirection sealedSide : this.sealedSidesByRoomCell.getOrDefault(room.getPos(), List.of())) {
            markers.add(toScreenEdge(sealedSide, rotationOffset));
        }

        return markers;
    }

    /**
     * Which seal texture stands for a grid side on screen, after rotating the side by the map's
     * rotation offset.
     */
    private static TextureAtlasRegion toScreenEdge(TravelDirection side, float rotationOffset) {
        // The side's grid step is rotated by the map offset. With an offset of 0, a step of (1, 0)
        // stays on x and gives the right seal, and (0, -1) gives the top seal.
        Vec2 onScreen = VectorHelper.rotateDegrees(new Vec2(side.getStepX(), side.getStepZ()), rotationOffset);

        // The test is strict, so when the two components are equal in size the side falls through
        // to top or bottom.
        if (Math.abs(onScreen.f_82470_) > Math.abs(onScreen.f_82471_)) {
            return onScreen.f_82470_ > 0.0F ? ScreenTextures.MAP_GREED_SEAL_RIGHT : ScreenTextures.MAP_GREED_SEAL_LEFT;
        }

        return onScreen.f_82471_ > 0.0F ? ScreenTextures.MAP_GREED_SEAL_BOTTOM : ScreenTextures.MAP_GREED_SEAL_TOP;
    }
}
