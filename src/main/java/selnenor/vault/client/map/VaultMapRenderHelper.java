/*
 * Picks what the vault minimap draws for each room and what its tooltip says. roomLayers stacks
 * the room's textures in draw order. The base icon comes from resolveRoomTexture, which turns
 * start rooms by the map rotation and hands every other room to VaultMapOverlay.getRoomIcon. Tint
 * and marker textures come from the GreedMapMarkers argument. drawWithTint wraps a caller's draw
 * call in a temporary shader color multiply. The tooltip helpers build labels only from the text
 * of the room id, so the same id always gets the same label.
 */
package selnenor.vault.client.map;

import com.mojang.blaze3d.systems.RenderSystem;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.overlay.VaultMapOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * Static helper methods for VaultMapOverlay rendering.
 */
public final class VaultMapRenderHelper {
    /**
     * Z levels order the layers bottom to top: icon 1, complete or failed state 2, markers 3;
     * roomLayers also adds them to the list in that order.
     */
    private static final int ROOM_ICON_Z = 1;
    private static final int ROOM_STATE_Z = 2;
    private static final int ROOM_MARKER_Z = 3;

    /**
     * Room texture rendering state (immutable data object).
     * Encapsulates texture, optional tint, and z-level.
     */
    public record RoomLayer(TextureAtlasRegion texture, OptionalInt tint, int zLevel) {}

    private VaultMapRenderHelper() {}

    /**
     * Determines the layers needed to render a room on the minimap.
     * 
     * Layers:
     * 1. Room icon with tint (z=1)
     * 2. Room state overlay - complete/failed (z=2)
     * 3. Room markers (z=3)
     * 
     * @param room the room data
     * @param facing room facing direction
     * @param rotationOffset rotation offset for directional icons
     * @param simpleIcons simple vs detailed icon set
     * @param greedMapMarkers marker/tint provider used by this pass
     * @return list of layers to render (never null, never empty)
     */
    public static List<RoomLayer> roomLayers(
            VaultMapData.Room room,
            Direction facing,
            float rotationOffset,
            boolean simpleIcons,
            GreedMapMarkers greedMapMarkers) {

        // The icon layer is always added, so the result is never empty; there is at most one state
        // layer, and the marker count is whatever getMarkers returns, possibly none.
        List<RoomLayer> layers = new ArrayList<>();

        TextureAtlasRegion icon = resolveRoomTexture(room.getRoomId(), facing, rotationOffset, simpleIcons);
        // The resolved icon is passed to getRoomTint along with the room; an empty tint makes
        // drawWithTint draw the icon under the current color unchanged.
        layers.add(new RoomLayer(icon, greedMapMarkers.getRoomTint(room, icon), ROOM_ICON_Z));

        // Completed is checked before failed, so a room reporting both gets only the complete
        // overlay.
        if (room.isCompleted()) {
            layers.add(new RoomLayer(
                ScreenTextures.MAP_ROOM_COMPLETE,
                OptionalInt.empty(),
                ROOM_STATE_Z
            ));
        } else if (room.isFailed()) {
            layers.add(new RoomLayer(
                ScreenTextures.MAP_ROOM_FAILED,
                OptionalInt.empty(),
                ROOM_STATE_Z
            ));
        }

        for (TextureAtlasRegion marker : greedMapMarkers.getMarkers(room, rotationOffset)) {
            layers.add(new RoomLayer(marker, OptionalInt.empty(), ROOM_MARKER_Z));
        }

        return layers;
    }

    /**
     * Determines the appropriate room texture based on room ID and facing.
     * Maps room ID patterns to texture resources.
     * 
     * @param roomId room identifier
     * @param facing room facing (NORTH, SOUTH, EAST, WEST)
     * @param rotationOffset rotation to apply to facing
     * @param simpleIcons use simple icon set vs detailed icons
     * @return texture resource for this room
     */
    public static TextureAtlasRegion resolveRoomTexture(
            ResourceLocation roomId,
            Direction facing,
            float rotationOffset,
            boolean simpleIcons) {

        // This is a plain substring test on the string m_135815_ returns, so "start" anywhere in
        // it, in a folder or the file name, selects the directional start icons.
        String path = roomId.m_135815_();

        // Start room: uses directional textures based on facing
        if (path.contains("start")) {
            // The stored facing is turned by whole quarter steps of rotationOffset before a
            // texture is picked; for example, an offset of 90 applies one step of m_122427_.
            Direction effectiveFacing = rotateFacing(facing, rotationOffset);
            return switch (effectiveFacing) {
                case NORTH -> simpleIcons ? ScreenTextures.SIMPLE_MAP_ROOM_START_NORTH
                                           : ScreenTextures.MAP_ROOM_START_NORTH;
                case SOUTH -> simpleIcons ? ScreenTextures.SIMPLE_MAP_ROOM_START_SOUTH
                                          : ScreenTextures.MAP_ROOM_START_SOUTH;
                case WEST  -> simpleIcons ? ScreenTextures.SIMPLE_MAP_ROOM_START_WEST
                                          : ScreenTextures.MAP_ROOM_START_WEST;
                case EAST  -> simpleIcons ? ScreenTextures.SIMPLE_MAP_ROOM_START_EAST
                                          : ScreenTextures.MAP_ROOM_START_EAST;
                // Any facing outside the four horizontal cases falls back to the north icon
                // instead of failing.
                default -> simpleIcons ? ScreenTextures.SIMPLE_MAP_ROOM_START_NORTH
                                       : ScreenTextures.MAP_ROOM_START_NORTH;
            };
        }

        // Non-start rooms use the overlay's icon lookup
        return VaultMapOverlay.getRoomIcon(roomId);
    }

    /**
     * Calculates rotation offset based on facing direction.
     * Pure math transformation.
     * 
     * @param facing direction (NORTH/SOUTH/EAST/WEST)
     * @return rotation angle in degrees
     */
    public static float rotationOffset(Direction facing) {
        // The result is 180 minus the angle m_122435_ gives for facing, so an angle of 180 yields
        // 0 and an angle of 0 yields 180.
        return 180f - facing.m_122435_();
    }

    /**
     * Applies a packed RGB tint to the current shader color while drawing.
     */
    public static void drawWithTint(OptionalInt rgbTint, Runnable draw) {
        // With no tint, the draw runs under the current color and nothing is saved or restored.
        if (rgbTint.isEmpty()) {
            draw.run();
            return;
        }

        int rgb = rgbTint.getAsInt();
        // The color is cloned so the saved values stay fixed, even if the returned array is the
        // one that later color writes update.
        float[] previousColor = RenderSystem.m_157197_().clone();

        // Each RGB channel multiplies the existing channel rather than replacing it, and alpha is
        // kept; tint 0xFF8000 over white gives 1.0, about 0.502 and 0.0.
        RenderSystem.m_157429_(
                previousColor[0] * ((rgb >> 16) & 0xFF) / 255f,
                previousColor[1] * ((rgb >> 8) & 0xFF) / 255f,
                previousColor[2] * (rgb & 0xFF) / 255f,
                previousColor[3]);

        // The finally block restores the saved color even if draw throws, so one failing room
        // cannot leave the tint on for everything drawn after it.
        try {
            draw.run();
        } finally {
            RenderSystem.m_157429_(previousColor[0], previousColor[1], previousColor[2], previousColor[3]);
        }
    }

    /**
     * Rotates a cardinal direction by the given offset (multiples of 90°).
     * Rotates clockwise in 90° steps.
     */
    private static Direction rotateFacing(Direction facing, float rotationOffset) {
        // Rounds to whole quarter turns and folds the result into 0..3. Java's % keeps the sign,
        // so -90 gives -1, which is corrected to 3 below, and 450 gives 5 % 4 = 1.
        int rotationSteps = Math.round(rotationOffset / 90f) % 4;
        if (rotationSteps < 0) {
            rotationSteps += 4;
        }

        Direction effectiveFacing = facing;
        for (int i = 0; i < rotationSteps; i++) {
            effectiveFacing = effectiveFacing.m_122427_();
        }
        return effectiveFacing;
    }

    /**
     * Builds a human-readable room description for tooltips.
     */
    public static String getTooltipText(ResourceLocation roomId, boolean isShiftPressed) {
        String path = roomId.m_135815_();

        // With shift held, common and raw rooms show their kind plus the file name, and "/common/"
        // wins when a path contains both. Underscores are not replaced here, so deep_hall3 shows
        // as Deep_hall3.
        if (isShiftPressed && (path.contains("/common/") || path.contains("/raw/"))) {
            String roomName = extractName(path);
            if (path.contains("/common/")) {
                return "Common Room (" + capitalizeWords(roomName) + ")";
            }
            return "Raw Room (" + capitalizeWords(roomName) + ")";
        }

        return formatRoomName(path);
    }

    private static String formatRoomName(String path) {
        String roomName = extractName(path);

        // Branch order decides the label when a path matches several cases: start in the file name
        // first, then omega, challenge, raw, special and common anywhere in the path, so
        // a/raw/common/x gives Raw Room.
        if (roomName.contains("start")) {
            return "Start Room";
        } else if (path.contains("omega")) {
            // Only trailing digits are dropped before the underscores become spaces, so big_lab2
            // becomes Big Lab.
            String specificName = roomName.replaceAll("\\d+$", "");
            specificName = specificName.replace('_', ' ');
            return capitalizeWords(specificName);
        } else if (path.contains("/challenge/")) {
            String specificName = roomName.replaceAll("\\d+$", "");
            specificName = specificName.replace('_', ' ');
            specificName = specificName + " Room";
            return capitalizeWords(specificName);
        } else if (path.contains("/raw/")) {
            return "Raw Room";
        } else if (path.contains("/special/")) {
            return "Boss Room";
        } else if (path.contains("/common/")) {
            // "/ore" matches any segment that starts with ore, so a/common/ore3 gives Ore Room.
            if (path.contains("/ore")) {
                return "Ore Room";
            }
            return "Common Room";
        } else {
            roomName = roomName.replace('_', ' ');
            return capitalizeWords(roomName);
        }
    }

    private static String extractName(String path) {
        String name = path;
        // Keeps the text after the last slash; a path with no slash is returned whole.
        if (name.contains("/")) {
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        return name;
    }

    private static String capitalizeWords(String text) {
        StringBuilder formattedName = new StringBuilder();

        // Only the first character and characters after a space are upper-cased; the rest keep
        // their case, and repeated spaces are kept.
        boolean capitalizeNext = true;
        for (char c : text.toCharArray()) {
            if (c == ' ') {
                formattedName.append(c);
                capitalizeNext = true;
            } else if (capitalizeNext) {
                formattedName.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                formattedName.append(c);
            }
        }

        // trim removes a trailing space such as the one left when a name ending in an underscore
        // had it replaced.
        return formattedName.toString().trim();
    }
}
