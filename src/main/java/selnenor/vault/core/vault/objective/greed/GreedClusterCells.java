/*
 * Flattens a cluster plan into a fixed lookup from world region to the cell that generates there.
 * The of method walks the plan in a set order: the start cluster's tunnel and first room, then
 * each cluster's rooms and tunnels, then seal stubs. All of these write into one map, so a later
 * write to the same region replaces an earlier one. Each cell records its kind, theme, special
 * role, trial, seal face and state, and the Effects taken from its cluster's perks. get finds a
 * region by its packed X and Z.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.objective.greed.cluster.ClusterShape;
import selnenor.vault.core.vault.objective.greed.cluster.RoomLink;
import selnenor.vault.core.vault.objective.greed.cluster.RoomSpot;
import selnenor.vault.core.vault.objective.greed.cluster.SealSpot;
import selnenor.vault.core.vault.objective.greed.cluster.StartCluster;
import selnenor.vault.core.vault.objective.greed.cluster.TravelDirection;
import selnenor.vault.core.world.data.tile.TilePredicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class GreedClusterCells {

    public enum Kind {
        ROOM, TUNNEL
    }

    /**
     * OMEGA and TRIAL mark the room whose index a cluster stores for that role; every other room
     * and every tunnel is NONE.
     */
    public enum Special { NONE, OMEGA, TRIAL }

    /**
     * sealFace and sealState stay null except on the one cell per seal that withSeal produces.
     */
    public record Cell(Kind kind, @Nullable ResourceLocation theme, Special special, @Nullable GreedTrial trial, boolean matrixRoom, boolean generatesWithTerrain, @Nullable Direction sealFace, @Nullable GreedSeal.State sealState, @Nullable Effects effects) {

        static Cell room(@Nullable ResourceLocation theme, Special special, @Nullable GreedTrial trial, boolean matrixRoom, boolean generatesWithTerrain, @Nullable Effects effects) {
            return new Cell(Kind.ROOM, theme, special, trial, matrixRoom, generatesWithTerrain, null, null, effects);
        }

        static Cell tunnel(@Nullable ResourceLocation theme, boolean generatesWithTerrain, @Nullable Effects effects) {
            return new Cell(Kind.TUNNEL, theme, Special.NONE, null, false, generatesWithTerrain, null, null, effects);
        }

        /**
         * Returns a new record with only the seal face and state replaced; this cell is left
         * unchanged.
         */
        Cell withSeal(Direction face, GreedSeal.State state) {
            return new Cell(this.kind, this.theme, this.special, this.trial, this.matrixRoom, this.generatesWithTerrain, face, state, this.effects);
        }

        public Optional<Effects> getEffects() {
            return Optional.ofNullable(this.effects);
        }
    }

    public record Effects(int clusterIndex, @Nullable TilePredicate cascadeFilter, float cascadeChance, float greedBoost, boolean timeFromKills, @Nullable GreedNatives.Faction keeperFaction, boolean highKeeperChance, boolean hunted, boolean greedChestRoom, boolean damageRisksGreed, boolean rainingFire, boolean voidFloor, boolean championsDomain, @Nullable ResourceLocation clusterModifier) {

        // only room cells get the cascade filter, the keeper faction and the hunted flag
        static Effects of(int clusterIndex, GreedCluster cluster, boolean room, boolean greedChestRoom) {
            GreedClusterPerks perks = cluster.getPerks();
            TilePredicate cascadeFilter = room
                    ? perks.getCascade()
                            .flatMap(cascade -> TilePredicate.of(cascade.filter(), true))
                            .orElse(null)
                    : null;
            // Unlike the filter, the cascade chance is taken for tunnels too, so a tunnel can
            // carry a nonzero chance alongside a null filter.
            float cascadeChance = perks.getCascade()
                                        .map(GreedClusterPerks.Cascade::chance)
                                        .orElse(0.0F);
            return new Effects(
                    clusterIndex,
                    cascadeFilter,
                    cascadeChance,
                    perks.getGreedBoost(),
                    perks.hasTimeFromKills(),
                    room
                            ? perks.getKeeperFaction().orElse(null)
                            : null,
                    perks.hasHighKeeperChance(),
                    room && perks.isHunted(),
                    greedChestRoom,
                    perks.doesDamageRiskGreed(),
                    perks.hasRainingFire(),
                    perks.hasVoidFloor(),
                    perks.hasChampionsDomain(),
                    perks.getClusterModifier()
                            .orElse(null)
            );
        }
    }

    private final Map<Long, Cell> cellsByRegion;

    private GreedClusterCells(Map<Long, Cell> cellsByRegion) {
        // Copied into an unmodifiable map, so the lookup cannot change after of returns.
        this.cellsByRegion = Map.copyOf(cellsByRegion);
    }

    public Optional<Cell> get(RegionPos region) {
        return Optional.ofNullable(this.cellsByRegion.get(key(region.m_123341_(), region.m_123343_())));
    }

    // facing orients the start cluster's first room and its tunnel
    public static GreedClusterCells of(GreedClusterPlan plan, TravelDirection facing, GreedClusterGeometry geometry, boolean linksEarlierClusters) {
        Map<Long, Cell> cells = new HashMap<>();
        RoomSpot firstRoom = StartCluster.firstRoom(facing);
        ResourceLocation startTheme = plan.getStartTheme().orElse(null);

        // the start cluster's own cells
        geometry.tunnelCells(StartCluster.START_ROOM, facing).forEach(region -> put(cells, region, Cell.tunnel(startTheme, true, null)));
        // The start room is flagged as a matrix room and, like its tunnel, generates with terrain,
        // which cluster cells never do.
        put(cells, geometry.regionOf(firstRoom), Cell.room(startTheme, Special.NONE, null, true, true, null));

        List<GreedCluster> clusters = plan.getClusters();

        for (int clusterIndex = 0; clusterIndex < clusters.size(); clusterIndex++) {
            GreedCluster cluster = clusters.get(clusterIndex);
            ClusterShape shape = cluster.getShape();
            List<RoomSpot> rooms = shape.rooms();

            for (int index = 0; index < rooms.size(); index++) {
                // The omega check comes first, so if both indices named the same room it would be
                // OMEGA; an absent index becomes -1, which never matches a room index counting up
                // from 0.
                Special special = cluster.getOmegaRoomIndex().orElse(-1) == index
                        ? Special.OMEGA
                        : cluster.getTrialRoomIndex().orElse(-1) == index ? Special.TRIAL : Special.NONE;

                GreedTrial trial = special == Special.TRIAL ? cluster.getTrial().orElse(null) : null;
                // The greed chest flag follows getGreedChestRoomIndex, which turns empty once the
                // chest is placed, so cells built after placement mark no room.
                Effects effects = Effects.of(clusterIndex, cluster, true, cluster.getGreedChestRoomIndex().orElse(-1) == index);
                put(cells, geometry.regionOf(rooms.get(index)), Cell.room(cluster.getTheme(), special, trial, cluster.getMatrixRoomIndex() == index, false, effects));
            }

            Effects tunnelEffects = Effects.of(clusterIndex, cluster, false, false);
            List<RoomLink> links = new ArrayList<>(shape.links());

            // Links back to earlier clusters are drawn in this cluster's theme and tunnel effects,
            // replacing whatever earlier clusters wrote in the regions they cross.
            if (linksEarlierClusters) links.addAll(plan.getLinksToEarlierClusters(clusterIndex));

            for (RoomLink link : links) {
                geometry.tunnelCells(link).forEach(region -> put(cells, region, Cell.tunnel(cluster.getTheme(), false, tunnelEffects)));
            }
        }

        // seals overwrite whatever stands in their stub
        for (GreedSeal seal : plan.getSeals()) {
            SealSpot spot = seal.getSpot();
            // A seal on the start room's exit generates with terrain, matching the start cluster's
            // own cells.
            boolean startSeal = spot.exitRoom().equals(firstRoom);
            RegionPos sealCell = geometry.sealCell(spot);

            // every stub cell becomes a tunnel in the seal's theme; the seal cell also carries the face and state
            for (RegionPos region : geometry.tunnelCells(spot.exitRoom(), spot.exitDirection())) {
                Cell tunnel = Cell.tunnel(seal.getTheme(), startSeal, null);
                put(cells, region, region.equals(sealCell) ? tunnel.withSeal(geometry.sealFaceDirection(spot), seal.getState()) : tunnel);
            }
        }

        return new GreedClusterCells(cells);
    }

    private static void put(Map<Long, Cell> cells, RegionPos region, Cell cell) {
        cells.put(key(region.m_123341_(), region.m_123343_()), cell);
    }

    /**
     * Packs X into the high 32 bits and Z into the low 32; masking Z stops a negative value from
     * sign-extending over X. For X 1 and Z -1 the key is 0x00000001FFFFFFFF, while without the
     * mask it would be -1 for any X.
     */
    private static long key(int regionX, int regionZ) {
        return ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
    }
}
