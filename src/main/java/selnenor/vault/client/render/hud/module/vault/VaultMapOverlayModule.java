/*
 * Draws a rotated, translucent vault map on the HUD for a player inside a vault, while the map key
 * is held or the large-overlay flag is set. renderVault reads the local player's discovered rooms,
 * tunnels and detailed rooms from the vault stats and turns them into map data through
 * VaultMapDataCache. It then draws rooms, tunnels, waypoint markers, other party members' heads
 * and finally a heading arrow. Everything is rotated so the vault's facing lands in a fixed screen
 * direction, and shifted so the local player sits at the origin. Size, opacity, position and
 * hold/toggle mode are stored in ModOptions and edited through getSettings.
 */
package selnenor.vault.client.render.hud.module.vault;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Quaternion;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientPartyData;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.overlay.VaultMapOverlay;
import selnenor.vault.client.map.GreedMapMarkers;
import selnenor.vault.client.map.VaultMapAccess;
import selnenor.vault.client.map.VaultMapData;
import selnenor.vault.client.map.VaultMapDataCache;
import selnenor.vault.client.map.VaultMapRenderHelper;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WaypointMarkers;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.objective.HeraldObjective;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.stat.DetailedRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredTunnelStat;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.StatsCollector;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.util.VectorHelper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;

import org.jetbrains.annotations.Nullable;

public class VaultMapOverlayModule extends InVaultModule<ModuleRenderContext> {

    /**
     * Static, so it is shared by every instance. While it is true the overlay shows whether or not
     * the hold key is down, and only resetState clears it here.
     */
    public static boolean showLargeOverlay = false;

    public VaultMapOverlayModule() {
        super(
                "vault_map_overlay",
                "Vault Map Overlay",
                "Renders an overlay of the vault map on your screen while you hold the map key "
                        + "(unlocked by the Vault Map research)"
        );
    }

    /**
     * Clears the static flag so a large overlay left on does not stay visible. Callers decide when
     * this runs.
     */
    public static void resetState() {
        showLargeOverlay = false;
    }

    @Override
    public boolean isHidden(ModuleRenderContext context) {
        // The overlay is hidden only when the hold keybind query and showLargeOverlay are both
        // false. Either one alone makes it visible.
        return !ModKeybinds.holdVaultMap.m_90857_() && !showLargeOverlay;
    }

    @Override
    public float getScale() {
        // Returns the raw option value. The size slider shows it shifted down by 0.5, as set up in
        // getSettings.
        return ModOptions.MAP_OVERLAY_SCALE.getValue().floatValue();
    }

    /**
     * Every early return before the first push leaves the pose stack untouched. After the first
     * push, each exit path must pop the same number of times it pushed.
     */
    @Override
    protected void renderVault(ModuleRenderContext context, Vault vault, Listener listener) {
        @Nullable
        Player player = VaultHudPlayer.get();
        Options mcOptions = Minecraft.m_91087_().f_91066_;
        if (player == null) {
            return;
        }
        if (mcOptions.f_92063_ || mcOptions.f_92064_) {
            return;
        }
        if (VaultUtils.hasNoMapModifier(vault)) {
            return;
        }

        // Falls back to NORTH when the vault has no world manager or the manager holds no facing.
        Direction facing = vault.getOptional(Vault.WORLD)
                .map(manager -> manager.getOr(WorldManager.FACING, Direction.NORTH))
                .orElse(Direction.NORTH);

        // A vault with any herald objective never shows this overlay.
        if (!vault.get(Vault.OBJECTIVES).getAll(HeraldObjective.class).isEmpty()) {
            return;
        }

        Optional<StatsCollector> stats = vault.getOptional(Vault.STATS);
        if (stats.isEmpty()) {
            return;
        }

        if (stats.get().getMap() == null) {
            return;
        }

        // Stats are keyed by the local player's UUID. With no entry there is nothing discovered to
        // draw.
        StatCollector stat = stats.get().get(player.m_142081_());
        if (stat == null) {
            return;
        }

        DiscoveredRoomStat room = stat.get(StatCollector.ROOMS_DISCOVERED);
        DiscoveredTunnelStat tunnels = stat.get(StatCollector.DISCOVERED_TUNNELS);
        DetailedRoomStat detailed = stat.getDetailedRoomsDiscovered();

        // Only the room stat is checked for null or empty. The tunnel and detailed stats go to
        // getOrBuild as they are.
        if (room == null || room.isEmpty()) {
            return;
        }

        VaultMapData mapData = VaultMapDataCache.getOrBuild(vault, room, tunnels, detailed);
        if (mapData.isEmpty()) {
            return;
        }

        // This outer push and translate place the map 4 units in from the module origin. The pop
        // at the very end of the method undoes them.
        context.getPoseStack().m_85836_();
        context.getPoseStack().m_85837_(4, 4, 0);

        // When canSeeMap is false, nothing is drawn. The outer push is still popped at the end.
        if (VaultMapAccess.canSeeMap(player, vault)) {
            // Examples: a facing value of 90 gives an offset of 90, and 180 gives 0. All later
            // positions are rotated by this same offset.
            float rotationOffset = 180.0F - facing.m_122435_();
            // Checks the parity of the quarter-turn count. An offset of 90 gives 1 (odd, true),
            // 270 gives 3 (odd, true), 0 gives 0 (false), and -90 gives abs(-1) = 1 (odd, true).
            boolean oddQuarterRotation = (Math.abs(Math.round(rotationOffset / 90.0F)) & 1) == 1;

            // Without a grid generator there are no cell sizes to convert with. The outer push is
            // popped here so the stack stays balanced on this return.
            if (!(vault.get(Vault.WORLD).get(WorldManager.GENERATOR) instanceof GridGenerator generator)) {
                context.getPoseStack().m_85849_();
                return;
            }

            BlockPos playerPos = player.m_142538_();
            // Subtracts half a cell, then divides by 47 to get fractional grid units. For example,
            // x = 100 with CELL_X = 10 gives (100 - 5) / 47 ≈ 2.02.
            float exactXPlayer = playerPos.m_123341_() - generator.get(GridGenerator.CELL_X) / 2.0F;
            float exactZPlayer = playerPos.m_123343_() - generator.get(GridGenerator.CELL_Z) / 2.0F;
            float playerGridX = exactXPlayer / 47.0F;
            float playerGridZ = exactZPlayer / 47.0F;

            float mapCenterX = mapData.getCenterX();
            float mapCenterZ = mapData.getCenterZ();

            // One grid unit spans 8 screen units, the same as the 8x8 room and tunnel icons.
            float scaleFactor = 8.0F;
            // This is the player's offset from the map centre in screen units. It is rotated like
            // every map element, so subtracting it later puts the player at the origin.
            Vec2 playerOffset = new Vec2((playerGridX - mapCenterX) * scaleFactor,
                    (playerGridZ - mapCenterZ) * scaleFactor);
            Vec2 rotatedPlayerOffset = VectorHelper.rotateDegrees(playerOffset, rotationOffset);

            PoseStack poseStack = context.getPoseStack();
            // This push wraps the whole map and arrow. It is popped at the end of this branch as
            // the "map transform".
            poseStack.m_85836_();

            // Enable blending for the translucent map
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();

            // Sets the overlay opacity as the shader colour alpha. It applies to every draw until
            // the colour is reset after the arrow.
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, ModOptions.MAP_OVERLAY_OPACITY.getValue().floatValue());
            poseStack.m_85836_();
            // This extra push holds the negative player offset, so all rooms, tunnels, markers and
            // heads move with it. It is popped before the arrow, so the arrow stays at the origin.
            poseStack.m_85837_(-rotatedPlayerOffset.f_82470_, -rotatedPlayerOffset.f_82471_, 0);

            GreedMapMarkers greedMapMarkers = GreedMapMarkers.of(vault);

            // Room positions come from the map data already relative to the centre and are only
            // rotated here. Subtracting 4 centres each 8x8 icon, drawn at z 1.
            for (VaultMapData.Room mapRoom : mapData.getRooms()) {
                Vec2 rotatedRoom = VectorHelper.rotateDegrees(
                        new Vec2(mapRoom.getRelativeX(), mapRoom.getRelativeZ()), rotationOffset);

                TextureAtlasRegion atlasRegion = VaultMapRenderHelper.resolveRoomTexture(mapRoom.getRoomId(), facing,
                        rotationOffset, ModOptions.SIMPLE_MAP_ICONS.getValue());

                // Apply greed tint
                VaultMapRenderHelper.drawWithTint(greedMapMarkers.getRoomTint(mapRoom, atlasRegion),
                        () -> ScreenRenderers.getImmediate().render(atlasRegion, poseStack, Spatials.positionXYZ((int)(rotatedRoom.f_82470_ - 4), (int)(rotatedRoom.f_82471_ - 4), 1).size(8, 8)));

                // Completed and failed overlays sit at z 2 above the base icon at z 1. If a room
                // were both, only the completed overlay is drawn.
                if (mapRoom.isCompleted()) {
                    ScreenRenderers.getImmediate().render(ScreenTextures.MAP_ROOM_COMPLETE, poseStack, Spatials.positionXYZ((int)(rotatedRoom.f_82470_ - 4), (int)(rotatedRoom.f_82471_ - 4), 2).size(8, 8));
                } else if (mapRoom.isFailed()) {
                    ScreenRenderers.getImmediate().render(ScreenTextures.MAP_ROOM_FAILED, poseStack, Spatials.positionXYZ((int)(rotatedRoom.f_82470_ - 4), (int)(rotatedRoom.f_82471_ - 4), 2).size(8, 8));
                }

                // Render greed markers
                for (TextureAtlasRegion greedMarker : greedMapMarkers.getMarkers(mapRoom, rotationOffset)) {
                    // Greed markers reuse the room's 8x8 box at z 2, so they stack on top of the
                    // room icon.
                    ScreenRenderers.getImmediate().render(greedMarker, poseStack, Spatials.positionXYZ((int)(rotatedRoom.f_82470_ - 4), (int)(rotatedRoom.f_82471_ - 4), 2).size(8, 8));
                }
            }

            // A tunnel's screen position is its rotated relative position plus a per-tunnel offset
            // from VaultMapOverlay, rotated the same way.
            for (VaultMapData.Tunnel tunnel : mapData.getTunnels()) {
                Vec2 rotatedPosition = VectorHelper.rotateDegrees(
                        new Vec2(tunnel.getRelativeX(), tunnel.getRelativeZ()), rotationOffset);
                Vec2 rotatedOffset = VectorHelper.rotateDegrees(
                        VaultMapOverlay.getTunnelOffset(tunnel.getId(), facing), rotationOffset);
                float relX = rotatedPosition.f_82470_ + rotatedOffset.f_82470_;
                float relZ = rotatedPosition.f_82471_ + rotatedOffset.f_82471_;

                // The base orientation comes from whether the tunnel id's path contains
                // "tunnel_x".
                boolean baseXTunnel = tunnel.getId().m_135815_().contains("tunnel_x");
                // Flip tunnel orientation when rotation is at odd quarter turns (90°/270°)
                boolean xTunnel = oddQuarterRotation ? !baseXTunnel : baseXTunnel;

                TextureAtlasRegion tex = xTunnel
                        ? (ModOptions.SIMPLE_MAP_ICONS.getValue() ? ScreenTextures.SIMPLE_MAP_TUNNEL_X : ScreenTextures.MAP_TUNNEL_X)
                        : (ModOptions.SIMPLE_MAP_ICONS.getValue() ? ScreenTextures.SIMPLE_MAP_TUNNEL_Z : ScreenTextures.MAP_TUNNEL_Z);

                // The one-unit downward nudge follows the base orientation, not the flipped one.
                // So an x tunnel keeps its nudge even when it is drawn with the z texture.
                ScreenRenderers.getImmediate().render(tex, poseStack, Spatials.positionXYZ((int)(relX - 4), (int)(relZ - 4) + (baseXTunnel ? 1 : 0), 1).size(8, 8));
            }

            if (vault.get(Vault.MAP_MARKERS) != null) {
                for (Map.Entry<Integer, WaypointMarkers.Marker> entry : vault.get(Vault.MAP_MARKERS).entrySet()) {
                    BlockPos pos = entry.getValue().getPosition();
                    // Marker block coordinates are divided by 47 and scaled like other positions,
                    // then shifted by a facing-dependent waypoint offset.
                    float gridX = pos.m_123341_() / 47.0F;
                    float gridZ = pos.m_123343_() / 47.0F;
                    float relX = (gridX - mapCenterX) * scaleFactor;
                    float relZ = (gridZ - mapCenterZ) * scaleFactor;
                    Vec2 rotatedPosition = VectorHelper.rotateDegrees(new Vec2(relX, relZ), rotationOffset);
                    Vec2 rotatedOffset = VectorHelper.rotateDegrees(
                            VaultMapOverlay.getWaypointOffset(facing), rotationOffset);
                    relX = rotatedPosition.f_82470_ + rotatedOffset.f_82470_;
                    relZ = rotatedPosition.f_82471_ + rotatedOffset.f_82471_;

                    TextureAtlasRegion tex = TextureAtlasRegion.of(ModTextureAtlases.VAULT_MAP,
                            VaultMod.id("gui/map/marker"));
                    // The colour slot is chosen per entry key and marker. The packed RGB is then
                    // split into channels, so 0xFF8000 gives r 1.0, g ≈ 0.50, b 0.0.
                    int slot = WaypointMarkers.getColourSlotForEntry(entry.getKey(), entry.getValue());
                    int colour = WaypointMarkers.getColorForSlot(slot);
                    float r = ((colour >> 16) & 0xFF) / 255.0F;
                    float g = ((colour >> 8) & 0xFF) / 255.0F;
                    float b = (colour & 0xFF) / 255.0F;
                    float a = ModOptions.MAP_OVERLAY_OPACITY.getValue().floatValue();
                    RenderSystem.m_157429_(r, g, b, a);
                    // No size is given, and the -2.5 shift centres the marker. z 10 places markers
                    // above rooms, tunnels and heads.
                    ScreenRenderers.getImmediate().render(tex, poseStack, Spatials.positionXYZ((int)(relX - 2.5F), (int)(relZ - 2.5F), 10));
                    // Restores white while keeping the opacity, so the next marker or head is not
                    // tinted with this marker's colour.
                    RenderSystem.m_157429_(1F, 1F, 1F, a);
                }
            }

            // Party heads are skipped in PvP vaults and when no client level is loaded.
            if (!VaultUtils.isPvPVault(vault) && vault.get(Vault.LISTENERS) != null
                    && Minecraft.m_91087_().f_91073_ != null) {
                ClientPacketListener netHandler = Minecraft.m_91087_().m_91403_();
                if (netHandler != null) {
                    for (Listener partyListener : vault.get(Vault.LISTENERS).getAll()) {
                        UUID playerId = partyListener.getId();

                        // Skip self - render separately as local position arrow
                        if (playerId.equals(player.m_142081_())) {
                            continue;
                        }

                        double relX, relZ;
                        // A loaded entity gives the live position. Otherwise the cached party data
                        // is used. If neither exists, the member is skipped and nothing is drawn.
                        Player otherPlayer = Minecraft.m_91087_().f_91073_.m_46003_(playerId);

                        if (otherPlayer != null && otherPlayer != player) {
                            double exactX = otherPlayer.m_20185_() - generator.get(GridGenerator.CELL_X) / 2.0F;
                            double exactZ = otherPlayer.m_20189_() - generator.get(GridGenerator.CELL_Z) / 2.0F;
                            relX = (exactX / 47.0 - mapCenterX) * scaleFactor;
                            relZ = (exactZ / 47.0 - mapCenterZ) * scaleFactor;
                        } else {
                            ClientPartyData.PartyMember member = ClientPartyData.getCachedMember(playerId);
                            if (member == null) {
                                continue;
                            }
                            double exactX = member.posX - generator.get(GridGenerator.CELL_X) / 2.0F;
                            double exactZ = member.posZ - generator.get(GridGenerator.CELL_Z) / 2.0F;
                            relX = (exactX / 47.0 - mapCenterX) * scaleFactor;
                            relZ = (exactZ / 47.0 - mapCenterZ) * scaleFactor;
                        }

                        // Head positions get the same rotation as rooms but no extra offset.
                        Vec2 rotatedPlayer = VectorHelper.rotateDegrees(
                                new Vec2((float) relX, (float) relZ), rotationOffset);
                        relX = rotatedPlayer.f_82470_;
                        relZ = rotatedPlayer.f_82471_;

                        // A head is drawn only if the connection has player info for that UUID.
                        // Each head gets its own push/pop so its translate does not leak to the
                        // next one.
                        PlayerInfo info = netHandler.m_104949_(playerId);
                        if (info != null) {
                            ResourceLocation skinLocation = info.m_105337_();
                            poseStack.m_85836_();
                            poseStack.m_85837_(relX, relZ, 2);
                            VaultMapOverlay.render2DHead(poseStack, skinLocation, 8);
                            poseStack.m_85849_();
                        }
                    }
                }
            }

            // After this pop the origin is the player's position again, so the arrow marks the
            // player at the centre of the shifted map.
            poseStack.m_85849_(); // pop map offset
            poseStack.m_85836_(); // push arrow transform
            // Shifts the arrow's 17-unit box so that, once scaled to 0.75, it sits roughly centred
            // on the origin.
            poseStack.m_85837_(-4, -4.25, 2);

            // Uses the player's yaw plus 180 plus the map's rotation offset, so the arrow turns
            // together with the rotated map.
            float rotation = player.m_146908_() + 180.0F + rotationOffset;

            // The translate, rotate, scale and translate-back sequence makes the arrow pivot and
            // shrink about its own centre. Without the wrapping translates it would turn about its
            // top-left corner.
            int arrowTextureSize = 17;

            float arrowScale = 0.75F; // flat scale to change the default display size

            // Center point for scaling and rotation around
            poseStack.m_85837_(arrowTextureSize / 2.0, arrowTextureSize / 2.0, 0);

            // Rotate first
            poseStack.m_85845_(Quaternion.m_175228_(0.0F, 0.0F, (float) Math.toRadians(rotation)));

            // Apply flat scaling after rotation
            poseStack.m_85841_(arrowScale, arrowScale, 1.0F);

            // Revert the center point
            poseStack.m_85837_(-(arrowTextureSize / 2.0), -(arrowTextureSize / 2.0), 0);

            ScreenRenderers.getImmediate().render(
                    ModOptions.SIMPLE_MAP_ICONS.getValue() ? ScreenTextures.SIMPLE_MINIMAP_ARROW : ScreenTextures.MINIMAP_ARROW, poseStack,
                    Spatials.positionXYZ(0, 0, 0).size(arrowTextureSize, arrowTextureSize));
            poseStack.m_85849_();
            // Resets the shader colour to opaque white so later HUD rendering is not drawn
            // translucent or tinted.
            RenderSystem.m_157429_(1F, 1F, 1F, 1F);

            // Pops the push made just before blending was set up.
            poseStack.m_85849_(); // pop map transform
        }

        // Matches the outer push. It runs both when the map was drawn and when canSeeMap was
        // false.
        context.getPoseStack().m_85849_(); // pop main position translate
    }

    @Nullable
    @Override
    public HudPosition getPosition() {
        // Returns whatever the position option holds. The annotation allows it to be null.
        return ModOptions.MAP_OVERLAY_POSITION.getValue();
    }

    @Override
    public void setPosition(HudPosition pos) {
        ModOptions.MAP_OVERLAY_POSITION.setValue(pos);
    }

    @Override
    public List<ModuleSetting> getSettings() {
        // A new list of setting objects is built on each call. Each getter and setter reads or
        // writes the ModOptions values directly.
        return List.of(
                new ToggleButtonSetting("toggle", new TextComponent("Keybind Toggle"),
                        new TextComponent("Whether the keybind should be toggle or hold"),
                        () -> ModOptions.MAP_OVERLAY_REQUIRES_HOLD.getValue() ? "Hold" : "Toggle",
                        () -> ModOptions.MAP_OVERLAY_REQUIRES_HOLD.setValue(!ModOptions.MAP_OVERLAY_REQUIRES_HOLD.getValue())
                ),
                new SliderSetting("size", new TextComponent("Size"), new TextComponent("Controls the size of the map overlay"),
                        () -> new TextComponent("Size"),
                        () -> ModOptions.MAP_OVERLAY_SCALE.getValue().floatValue() - 0.5F,
                        v -> ModOptions.MAP_OVERLAY_SCALE.setValue(v + 0.5F)
                ),
                new SliderSetting("opacity", new TextComponent("Opacity"), new TextComponent("Controls the opacity of the map overlay"),
                        () -> new TextComponent("Opacity"),
                        ModOptions.MAP_OVERLAY_OPACITY::getValue,
                        ModOptions.MAP_OVERLAY_OPACITY::setValue
                )
        );
    }

    /**
     * Resets all four options this module reads. showLargeOverlay is left unchanged.
     */
    @Override
    public void resetToDefaults() {
        ModOptions.MAP_OVERLAY_POSITION.resetToDefault();
        ModOptions.MAP_OVERLAY_SCALE.resetToDefault();
        ModOptions.MAP_OVERLAY_OPACITY.resetToDefault();
        ModOptions.MAP_OVERLAY_REQUIRES_HOLD.resetToDefault();
    }
}
