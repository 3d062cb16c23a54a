/*
 * Turns a map of discovered positions and their resource ids into an immutable snapshot of room
 * and tunnel icons placed relative to a chosen centre. build splits the entries into tunnels and
 * rooms by the text of each id's m_135815_(), then picks a centre: a room whose m_135815_()
 * contains "start", or else the midpoint of the bounding box of every position. Each position's
 * offset from that centre, multiplied by SCALE, becomes its relative coordinates, and rooms also
 * carry completed and failed flags looked up in the given position sets.
 */
package selnenor.vault.client.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class VaultMapData {

    private final List<Room> rooms;
    private final List<Tunnel> tunnels;
    /**
     * The centre used as the relative origin; it stays zero for the shared empty instance.
     */
    private final float centerX;
    private final float centerZ;

    /**
     * Multiplier from position offsets to relative coordinates, so one unit of offset becomes 8
     * relative units.
     */
    public static final float SCALE = 8.0f;

    /**
     * One shared instance with no icons and a zero centre, returned for every null or empty input.
     */
    private static final VaultMapData EMPTY = new VaultMapData(Collections.emptyList(), Collections.emptyList());

    private VaultMapData(List<Room> rooms, List<Tunnel> tunnels) {
        this(rooms, tunnels, 0, 0);
    }

    private VaultMapData(List<Room> rooms, List<Tunnel> tunnels, float centerX, float centerZ) {
        this.rooms = rooms;
        this.tunnels = tunnels;
        this.centerX = centerX;
        this.centerZ = centerZ;
    }

    public static VaultMapData empty() {
        return EMPTY;
    }

    public static VaultMapData build(Map<BlockPos, ResourceLocation> discoveredRooms) {
        return build(discoveredRooms, Collections.emptySet(), Collections.emptySet());
    }

    public static VaultMapData build(Map<BlockPos, ResourceLocation> discoveredRooms, Set<BlockPos> completedPositions) {
        return build(discoveredRooms, completedPositions, Collections.emptySet());
    }

    /**
     * A room that appears in completedPositions or failedPositions is flagged by exact BlockPos
     * equality, and the position sets must not be null.
     */
    public static VaultMapData build(Map<BlockPos, ResourceLocation> discoveredRooms, Set<BlockPos> completedPositions, Set<BlockPos> failedPositions) {
        if (discoveredRooms == null || discoveredRooms.isEmpty()) {
            return empty();
        }

        Map<BlockPos, ResourceLocation> rooms = new HashMap<>();
        Map<BlockPos, ResourceLocation> tunnels = new HashMap<>();

        for (Map.Entry<BlockPos, ResourceLocation> entry : discoveredRooms.entrySet()) {
            ResourceLocation id = entry.getValue();
            // Any id whose m_135815_() contains "tunnel" is a tunnel, so an id containing both
            // "tunnel" and "start" can never become the start room.
            if (id.m_135815_().contains("tunnel")) {
                tunnels.put(entry.getKey(), entry.getValue());
            } else {
                rooms.put(entry.getKey(), entry.getValue());
            }
        }

        BlockPos startPos = null;
        // HashMap iteration order is unspecified, so if several rooms contain "start" the one
        // chosen is arbitrary.
        for (Map.Entry<BlockPos, ResourceLocation> entry : rooms.entrySet()) {
            if (entry.getValue().m_135815_().contains("start")) {
                startPos = entry.getKey();
                break;
            }
        }

        final float centerX, centerZ;
        if (startPos != null) {
            centerX = startPos.m_123341_();
            centerZ = startPos.m_123343_();
        } else {
            // With no start room the box spans every discovered position, tunnels included.
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : discoveredRooms.keySet()) {
                minX = Math.min(minX, pos.m_123341_());
                maxX = Math.max(maxX, pos.m_123341_());
                minZ = Math.min(minZ, pos.m_123343_());
                maxZ = Math.max(maxZ, pos.m_123343_());
            }
            // For example, positions at 0 and 5 give a centre of 2.5, so the two ends sit at -20
            // and +20 after scaling.
            centerX = (minX + maxX) / 2f;
            centerZ = (minZ + maxZ) / 2f;
        }

        List<Room> roomIcons = new ArrayList<>();
        for (Map.Entry<BlockPos, ResourceLocation> entry : rooms.entrySet()) {
            BlockPos pos = entry.getKey();
            ResourceLocation id = entry.getValue();

            // For example, a start room at 10 and another room at 12 give (12 - 10) * 8 = 16; the
            // start room itself always lands at 0.
            float relX = (pos.m_123341_() - centerX) * SCALE;
            float relZ = (pos.m_123343_() - centerZ) * SCALE;

            boolean completed = completedPositions.contains(pos);
            boolean failed = failedPositions.contains(pos);
            roomIcons.add(new Room(id, pos, relX, relZ, completed, failed));
        }

        List<Tunnel> tunnelIcons = new ArrayList<>();
        for (Map.Entry<BlockPos, ResourceLocation> entry : tunnels.entrySet()) {
            BlockPos pos = entry.getKey();
            ResourceLocation id = entry.getValue();

            float relX = (pos.m_123341_() - centerX) * SCALE;
            float relZ = (pos.m_123343_() - centerZ) * SCALE;

            tunnelIcons.add(new Tunnel(id, pos, relX, relZ));
        }

        // The icon lists are wrapped read-only, so getRooms and getTunnels hand out views that
        // callers cannot change.
        return new VaultMapData(
            Collections.unmodifiableList(roomIcons),
            Collections.unmodifiableList(tunnelIcons),
            centerX,
            centerZ
        );
    }

    /**
     * True for EMPTY and for any snapshot built from empty input.
     */
    public boolean isEmpty() {
        return rooms.isEmpty() && tunnels.isEmpty();
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public List<Tunnel> getTunnels() {
        return tunnels;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterZ() {
        return centerZ;
    }

    /**
     * A room icon with its source id, original position, scaled offset from the centre, and state
     * flags.
     */
    public static class Room {
        @Getter private final ResourceLocation roomId;
        @Getter private final BlockPos pos;
        @Getter private final float relativeX;
        @Getter private final float relativeZ;
        @Getter private final boolean completed;
        @Getter private final boolean failed;

        /**
         * Leaves the room neither completed nor failed.
         */
        public Room(ResourceLocation roomId, BlockPos pos, float relativeX, float relativeZ) {
            this(roomId, pos, relativeX, relativeZ, false, false);
        }

        public Room(ResourceLocation roomId, BlockPos pos, float relativeX, float relativeZ, boolean completed, boolean failed) {
            this.roomId = roomId;
            this.pos = pos;
            this.relativeX = relativeX;
            this.relativeZ = relativeZ;
            this.completed = completed;
            this.failed = failed;
        }
    }

    /**
     * A tunnel icon; unlike Room it has no completed or failed state.
     */
    public static class Tunnel {
        private final ResourceLocation id;
        private final BlockPos pos;
        private final float relativeX;
        private final float relativeZ;

        public Tunnel(ResourceLocation id, BlockPos pos, float relativeX, float relativeZ) {
            this.id = id;
            this.pos = pos;
            this.relativeX = relativeX;
            this.relativeZ = relativeZ;
        }

        public ResourceLocation getId() {
            return id;
        }

        public BlockPos getPos() {
            return pos;
        }

        public float getRelativeX() {
            return relativeX;
        }

        public float getRelativeZ() {
            return relativeZ;
        }
    }
}
