/*
 * Fills one proto-chunk section with vault bedrock, leaving out starter-room and room space on
 * grid layouts. fillSection hands a placement filter to BlocksToProtoSectionTask. placementFilter
 * builds that filter from the vault's world manager: it answers false inside a fixed starter-room
 * box chosen by facing, and inside per-column room height ranges that RoomColumns precomputes for
 * the 16x16 section. For a non-grid generator, a non-grid layout or ClassicPresetLayout, the
 * filter answers true for every position.
 */
package selnenor.vault.core.world.generator;

import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.layout.ClassicPresetLayout;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.template.tasks.BlocksToProtoSectionTask;
import selnenor.vault.init.ModBlocks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.chunk.ProtoChunk;

public class BedrockFill {
    private static final int SECTION_WIDTH = 16;
    private static final int STARTER_ROOM_MIN_Y = 22;
    private static final int STARTER_ROOM_MAX_Y = 42;

    /**
     * Each call builds a fresh task and filter, so RoomColumns' layout lookups are repeated for
     * every section filled.
     */
    public static void fillSection(ProtoChunk chunk, int sectionIndex, BlockPos sectionOrigin, Vault vault) {
        new BlocksToProtoSectionTask(chunk)
                .fillPlainBlockSkippingHeightmaps(
                        sectionIndex,
                        sectionOrigin,
                        ModBlocks.VAULT_BEDROCK.m_49966_(),
                        placementFilter(sectionOrigin, vault)
                );
    }

    private static BlocksToProtoSectionTask.WorldPositionFilter placementFilter(BlockPos sectionOrigin, Vault vault) {
        WorldManager worldManager = vault.get(Vault.WORLD);
        // Built before the layout check, but only the grid-layout filter consults it.
        StarterRoomBounds starterRoom = StarterRoomBounds.facing(worldManager.get(WorldManager.FACING));

        if (worldManager.get(WorldManager.GENERATOR) instanceof GridGenerator generator
                && generator.get(GridGenerator.LAYOUT) instanceof VaultGridLayout layout
                && !(layout instanceof ClassicPresetLayout)) {
            // Room columns are resolved once per section here, so each per-block test is just two
            // array reads.
            RoomColumns roomColumns = RoomColumns.of(sectionOrigin, vault, generator, layout);
            return (x, y, z) -> !starterRoom.contains(x, y, z) && !roomColumns.contains(x, y, z);
        }

        return (x, y, z) -> true;
    }

    /**
     * Cells are 47 blocks apart and each box spans 47 blocks inclusive. For example, cell (1, 2)
     * gives x 47..93, z 94..140 and y 9..55. The first element holds the higher y and the second
     * the lower.
     */
    public static BlockPos[] getRoomBoundingBox (int cellX, int cellZ) {
        BlockPos topLeft = new BlockPos((cellX * 47)      , 55, (cellZ * 47));
        BlockPos bottomRight = new BlockPos((cellX * 47) + 46, 9,  (cellZ * 47) + 46);
        return new BlockPos[]{topLeft, bottomRight};
    }

    private record StarterRoomBounds(int minX, int minZ, int maxX, int maxZ) {
        private static StarterRoomBounds facing(Direction facing) {
            // Bounds are compared with raw world coordinates, not offsets within a cell. Any
            // direction other than WEST, NORTH and EAST, including SOUTH, takes the default box.
            return switch (facing) {
                case WEST -> new StarterRoomBounds(0, 13, 20, 33);
                case NORTH -> new StarterRoomBounds(13, 0, 33, 20);
                case EAST -> new StarterRoomBounds(26, 13, 46, 33);
                default -> new StarterRoomBounds(13, 26, 33, 46);
            };
        }

        private boolean contains(int x, int y, int z) {
            // Every bound is inclusive, so the box spans 21 blocks on each axis, e.g. y 22..42.
            return y >= STARTER_ROOM_MIN_Y && y <= STARTER_ROOM_MAX_Y && z >= minZ && z <= maxZ && x >= minX && x <= maxX;
        }
    }

    private record RoomColumns(int originX, int originZ, int[] roomMinY, int[] roomMaxY) {
        private static RoomColumns of(BlockPos sectionOrigin, Vault vault, GridGenerator generator, VaultGridLayout layout) {
            int cellWidthX = generator.get(GridGenerator.CELL_X);
            int cellWidthZ = generator.get(GridGenerator.CELL_Z);
            // Indexed by columnIndex. Columns never marked keep MAX_VALUE/MIN_VALUE, an empty
            // range that contains always rejects.
            int[] roomMinY = new int[SECTION_WIDTH * SECTION_WIDTH];
            int[] roomMaxY = new int[SECTION_WIDTH * SECTION_WIDTH];
            Arrays.fill(roomMinY, Integer.MAX_VALUE);
            Arrays.fill(roomMaxY, Integer.MIN_VALUE);
            // Caches each region's piece type, so the layout is asked once per cell per section
            // rather than once per column.
            Map<RegionPos, VaultLayout.PieceType> pieceTypes = new HashMap<>();

            for (int localZ = 0; localZ < SECTION_WIDTH; localZ++) {
                int worldZ = sectionOrigin.m_123343_() + localZ;

                for (int localX = 0; localX < SECTION_WIDTH; localX++) {
                    int worldX = sectionOrigin.m_123341_() + localX;
                    // Only sectionOrigin's y is used, so a column maps to its region by x and z
                    // alone.
                    RegionPos region = RegionPos.ofBlockPos(
                            new BlockPos(worldX, sectionOrigin.m_123342_(), worldZ),
                            cellWidthX,
                            cellWidthZ
                    );
                    if (pieceTypes.computeIfAbsent(region, cell -> layout.getType(vault, cell)) != VaultLayout.PieceType.ROOM) {
                        continue;
                    }

                    BlockPos[] roomBox = BedrockFill.getRoomBoundingBox(region.m_123341_(), region.m_123343_());
                    BlockPos topLeft = roomBox[0];
                    BlockPos bottomRight = roomBox[1];
                    // A column in a ROOM region counts only if it also falls inside the box
                    // computed from that region's coordinates.
                    if (worldX >= topLeft.m_123341_() && worldX <= bottomRight.m_123341_()
                            && worldZ >= topLeft.m_123343_() && worldZ <= bottomRight.m_123343_()) {
                        int column = columnIndex(localX, localZ);
                        // The minimum takes the box's lower y and the maximum its higher one,
                        // giving 9..55 for every marked column.
                        roomMinY[column] = bottomRight.m_123342_();
                        roomMaxY[column] = topLeft.m_123342_();
                    }
                }
            }

            return new RoomColumns(sectionOrigin.m_123341_(), sectionOrigin.m_123343_(), roomMinY, roomMaxY);
        }

        private boolean contains(int x, int y, int z) {
            // Expects x and z within this section, so that x - originX and z - originZ lie in
            // 0..15.
            int column = columnIndex(x - originX, z - originZ);
            return y >= roomMinY[column] && y <= roomMaxY[column];
        }

        private static int columnIndex(int localX, int localZ) {
            return localZ * SECTION_WIDTH + localX;
        }
    }
}
