/*
 * Draws the in-vault minimap HUD module as a 62x62 panel: a dark fill, the player's heading arrow,
 * and the discovered rooms, tunnels, waypoint markers and other players' heads, all rotated by the
 * vault's facing. renderVault passes through a chain of early returns (screen options, missing
 * player, map modifiers, missing stats or empty map data) before drawing. In editing mode some of
 * those returns show an empty placeholder frame instead. Rooms and markers are mapped to grid
 * units by dividing block coordinates by 47, offset from the map centre, scaled by 8 and rotated,
 * then drawn through a pose translated and scaled by the zoom option. Position, scale, zoom,
 * visibility and icon style all live in ModOptions.
 */
package selnenor.vault.client.render.hud.module.vault;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;
import com.mojang.math.Quaternion;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientPartyData;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.overlay.VaultMapOverlay;
import selnenor.vault.client.map.GreedMapMarkers;
import selnenor.vault.client.map.VaultMapData;
import selnenor.vault.client.map.VaultMapRenderHelper;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WaypointMarkers;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.objective.CakeObjective;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.stat.DetailedRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredTunnelStat;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.StatsCollector;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.event.InputEvents;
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
import net.minecraftforge.client.gui.ForgeIngameGui;

public class VaultMinimapModule extends InVaultModule<ModuleRenderContext> {

    /**
     * Shared outlined frame, 62x62 to match baseWidth and baseHeight, drawn over the minimap after
     * its contents.
     */
    public static final NineSliceElement<?> background = new NineSliceElement<>(
            Spatials.positionXY(0, 0).size(62, 62),
            ScreenTextures.INSET_DARK_GREY_OUTLINE
    );

    public VaultMinimapModule() {
        super(
                "vault_minimap",
                "Vault Minimap",
                "Displays a mini-map of the active vaults layout."
        );
    }

    @Override
    protected void renderVault(ModuleRenderContext context, Vault vault, Listener listener) {
        PoseStack poseStack = context.getPoseStack();
        float partialTick = Minecraft.m_91087_().m_91296_();

        Options options = Minecraft.m_91087_().f_91066_;
        // Skips drawing entirely when either of these two client option flags is set.
        if (options.f_92063_ || options.f_92064_) {return;}

        Player player = VaultHudPlayer.get();
        if (player == null) {
            return;
        }

        if (VaultUtils.hasNoMapModifier(vault)) {return;}

        if (VaultUtils.isInRebirthVault(player) || VaultUtils.isHeraldVault(vault)) {
            return;
        }

        // Falls back to NORTH both when the vault has no world data and when the world has no
        // facing entry.
        Direction facing = vault.getOptional(Vault.WORLD)
                .map(world -> world.getOr(WorldManager.FACING, Direction.NORTH))
                .orElse(Direction.NORTH);

        Optional<StatsCollector> statsOpt = vault.getOptional(Vault.STATS);
        if (statsOpt.isEmpty()) {
            if (context.isEditing()) {
                this.renderEditing(context);
            }
            return;
        }

        // Get stats collector
        StatsCollector stats = statsOpt.get();
        // Unlike the branches above and below, this return and the next one draw no editing
        // placeholder.
        if (stats.getMap() == null) {
            return;
        }

        // Get player stats
        StatCollector stat = stats.get(player.m_142081_());
        if (stat == null) {
            return;
        }

        // Get room stats to display
        DiscoveredRoomStat discoveredRoomStat = stat.get(StatCollector.ROOMS_DISCOVERED);
        DiscoveredTunnelStat discoveredTunnelStat = stat.get(StatCollector.DISCOVERED_TUNNELS);
        DetailedRoomStat detailedRoomStat = stat.getDetailedRoomsDiscovered();
        if (discoveredRoomStat == null || discoveredRoomStat.isEmpty()) {
            if (context.isEditing()) this.renderEditing(context);
            return;
        }


        // Map data comes from a cache keyed on the vault and the player's discovery stats; the
        // room, tunnel and detailed stats are all passed so the cache can build rooms and tunnels
        // together.
        VaultMapData mapData = selnenor.vault.client.map.VaultMapDataCache.getOrBuild(vault, discoveredRoomStat, discoveredTunnelStat, detailedRoomStat);
        if (mapData.isEmpty()) {
            if (context.isEditing()) this.renderEditing(context);
            return;
        }

        UIHelper.renderOverflowHidden(poseStack,
                poseStackBg -> {
                    // Opaque dark fill covering the whole 62x62 panel behind the map contents.
                    ForgeIngameGui.m_93172_(poseStackBg, 0, 0, 62, 62, 0xFF111111);
                },
                poseStackRender -> {
                    // This saved pose covers only the arrow and is restored right after it is
                    // drawn, so the arrow's rotation and scale don't reach the map layers.
                    poseStackRender.m_85836_();

                    // Example: if the facing's rotation is 90, the offset is 90 and the stage is 1
                    // (odd); at 270 the offset is -90, and abs(round(-1)) also gives stage 1. At
                    // 180 the offset is 0 and the stage is 0; at 0 it is 180 and the stage is 2,
                    // so both of those are even.
                    float rotationOffset = 180 - facing.m_122435_();
                    int rotationStage = Math.abs(Math.round(rotationOffset / 90.0f));
                    // An odd stage means the map is turned a quarter turn, so X and Z tunnel
                    // sprites must swap later.
                    boolean oddQuarterRotation = (rotationStage & 1) == 1;
                    // The arrow angle adds the player's yaw, a half turn, and the same offset used
                    // for the map, so arrow and map turn together.
                    float rotation = (player.m_146908_() + 180.0F) + rotationOffset;

                    // Render player arrow
                    int arrowSize = 17;
                    int arrowOffset = 5;
                    // 34 - 17/2 - 5/2 = 34 - 8 - 2 = 24 with integer division; the same holds for
                    // arrowY.
                    int arrowX = 34 - arrowSize / 2 - arrowOffset / 2;
                    int arrowY = 34 - arrowSize / 2 - arrowOffset / 2;
                    float arrowScale = 0.75F;

                    // The pivot lands at (24+8+2, 24+8+1) = (34, 33); the arrow turns and scales
                    // about this point.
                    poseStackRender.m_85837_(arrowX + arrowSize / 2 + 2, arrowY + arrowSize / 2 + 1, 10);
                    poseStackRender.m_85845_(Quaternion.m_175228_(0, 0, (float) Math.toRadians(rotation)));
                    poseStackRender.m_85841_(arrowScale, arrowScale, 1.0f);
                    // After scaling by 0.75, this shift of -8 centres the 17x17 arrow on the
                    // pivot.
                    poseStackRender.m_85837_(-(arrowSize / 2), -(arrowSize / 2), 0);
                    ScreenRenderers.getImmediate().render(
                            ModOptions.SIMPLE_MAP_ICONS.getValue() ? ScreenTextures.SIMPLE_MINIMAP_ARROW : ScreenTextures.MINIMAP_ARROW,
                            poseStackRender,
                            Spatials.positionXYZ(0, 0, 10)
                                    .size(arrowSize, arrowSize)
                    );
                    poseStackRender.m_85849_();

                    // Player relative position within grid
                    BlockPos playerPos = player.m_142538_();

                    // Grid generator config
                    Object generator = vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
                    // Rooms, tunnels, markers and heads are drawn only for grid-generated worlds;
                    // otherwise the panel shows just the arrow.
                    if (generator instanceof GridGenerator grid) {
                        // Calculate grid relative position
                        float playerRelX = playerPos.m_123341_() - (grid.get(GridGenerator.CELL_X) / 2);
                        float playerRelZ = playerPos.m_123343_() - (grid.get(GridGenerator.CELL_Z) / 2);

                        // Grid units come from dividing by 47. Example: x 120 with a cell value of
                        // 20 gives 120-10 = 110, and 110/47 ≈ 2.34.
                        float playerGridX = playerRelX / 47.0f;
                        float playerGridZ = playerRelZ / 47.0f;

                        // Center & Rotate
                        float centerX = mapData.getCenterX();
                        float centerZ = mapData.getCenterZ();

                        float scaleFactor = 8f;
                        // Continuing the example, a centre of 2 gives (2.34-2)*8 ≈ 2.7 map pixels
                        // before rotation.
                        float playerRotX = (playerGridX - centerX) * scaleFactor;
                        float playerRotZ = (playerGridZ - centerZ) * scaleFactor;
                        Vec2 rotated = new Vec2(playerRotX, playerRotZ);
                        Vec2 rotatedMap = VectorHelper.rotateDegrees(rotated, rotationOffset);

                        float zoom = ModOptions.MINIMAP_ZOOM.getValue().floatValue();
                        // The option is clamped to [0.25, 1] and then raised by 0.5, so the scale
                        // always falls in [0.75, 1.5]. Example: 2.0 gives 1.5, and 0.1 gives 0.75.
                        zoom = Math.max(0.25f, Math.min(zoom, 1f));
                        zoom += 0.5f;

                        // This saved pose wraps every map layer below; its matching restore is at
                        // the end of the grid branch.
                        poseStackRender.m_85836_();
                        // Shifts the scaled map so the player's rotated point lands at 34 - 4*zoom
                        // on each axis, which is 30 at a zoom of 1. The -4 matches the half-tile
                        // shift of the 8x8 sprites.
                        poseStackRender.m_85837_(34f - 4f * zoom - rotatedMap.f_82470_ * zoom, 34f - 4f * zoom - rotatedMap.f_82471_ * zoom, 0);
                        poseStackRender.m_85841_(zoom, zoom, 1.0f);

                        // Cake target room
                        BlockPos cakeTargetRoom = this.getCakeTargetRoom(vault, grid);

                        GreedMapMarkers greedMapMarkers = GreedMapMarkers.of(vault);
                        boolean isSimpleMapIcons = ModOptions.SIMPLE_MAP_ICONS.getValue();

                        // Draw rooms layers
                        for (VaultMapData.Room room : mapData.getRooms()) {
                            Vec2 pos = new Vec2(room.getRelativeX(), room.getRelativeZ());
                            Vec2 posRotated = VectorHelper.rotateDegrees(pos, rotationOffset);
                            // Each room tile is 8x8, so shifting by 4 centres it on the room's
                            // rotated point; the cast truncates toward zero.
                            int x = (int) (posRotated.f_82470_ - 4);
                            int y = (int) (posRotated.f_82471_ - 4);
                            // Each layer carries its own z level and tint; the helper applies the
                            // tint only around that one layer's draw.
                            for (VaultMapRenderHelper.RoomLayer layer : VaultMapRenderHelper.roomLayers(room, facing, rotationOffset, isSimpleMapIcons, greedMapMarkers)) {
                                ISpatial s = Spatials.positionXYZ(x, y, layer.zLevel()).size(8, 8);
                                VaultMapRenderHelper.drawWithTint(layer.tint(), () -> ScreenRenderers.getImmediate().render(layer.texture(), poseStackRender, s));
                            }
                            // Cake target highlight
                            if (room.getPos().equals(cakeTargetRoom)) {
                                // Drawn at z 3 so the highlight sits above the room layers.
                                ScreenRenderers.getImmediate().render(
                                        ScreenTextures.MAP_ROOM_CAKE_TARGET,
                                        poseStackRender,
                                        Spatials.positionXYZ(x, y, 3).size(8, 8));
                            }
                        }

                        // Draw tunnel layer
                        for (VaultMapData.Tunnel tunnel : mapData.getTunnels()) {
                            Vec2 pos = new Vec2(tunnel.getRelativeX(), tunnel.getRelativeZ());
                            Vec2 posRotated = VectorHelper.rotateDegrees(pos, rotationOffset);
                            // The offset moves a tunnel from the room grid point toward the gap
                            // between rooms; it is rotated like the position so it stays aligned.
                            Vec2 rotatedOffset = VaultMapOverlay.getTunnelOffset(tunnel.getId(), facing);
                            rotatedOffset = VectorHelper.rotateDegrees(rotatedOffset, rotationOffset);
                            float x = posRotated.f_82470_ + rotatedOffset.f_82470_;
                            float z = posRotated.f_82471_ + rotatedOffset.f_82471_;

                            boolean baseXTunnel = tunnel.getId().m_135815_().contains("tunnel_x");
                            // At 90 or 270 degrees an X tunnel reads as a Z tunnel on screen, so
                            // the sprite is swapped; the +1 below still uses the unswapped flag.
                            boolean isXTunnel = oddQuarterRotation ? !baseXTunnel : baseXTunnel;

                            TextureAtlasRegion tex = isXTunnel ?
                                    (ModOptions.SIMPLE_MAP_ICONS.getValue() ? ScreenTextures.SIMPLE_MAP_TUNNEL_X : ScreenTextures.MAP_TUNNEL_X) :
                                    (ModOptions.SIMPLE_MAP_ICONS.getValue() ? ScreenTextures.SIMPLE_MAP_TUNNEL_Z : ScreenTextures.MAP_TUNNEL_Z);
                            ISpatial s = Spatials.positionXYZ((int) (x - 4f), (int) (z - 4f) + (baseXTunnel ? 1 : 0), 1).size(8, 8);
                            ScreenRenderers.getImmediate().render(tex, poseStackRender, s);
                        }

                        // Draw waypoint layer
                        if (vault.get(Vault.MAP_MARKERS) != null) {
                            // Saves the pose and lifts the markers to z 3 above rooms and tunnels;
                            // restored after the loop.
                            poseStackRender.m_85836_();
                            poseStackRender.m_85837_(0, 0, 3.0f);
                            for (Map.Entry<Integer, WaypointMarkers.Marker> e : vault.get(Vault.MAP_MARKERS).entrySet()) {
                                BlockPos pos = e.getValue().getPosition();
                                // Marker positions are not shifted by half a cell first, unlike
                                // the player and head positions.
                                float regionX = pos.m_123341_() / 47.0f;
                                float regionZ = pos.m_123343_() / 47.0f;
                                float relX = (regionX - centerX) * scaleFactor;
                                float relZ = (regionZ - centerZ) * scaleFactor;

                                Vec2 posRot = VectorHelper.rotateDegrees(new Vec2(relX, relZ), rotationOffset);

                                Vec2 offset = VectorHelper.rotateDegrees(VaultMapOverlay.getWaypointOffset(facing), rotationOffset);
                                relX = posRot.f_82470_ + offset.f_82470_;
                                relZ = posRot.f_82471_ + offset.f_82471_;

                                // The marker region is rebuilt on every loop pass; the same atlas
                                // id is used each time.
                                TextureAtlasRegion tex = TextureAtlasRegion.of(ModTextureAtlases.VAULT_MAP, VaultMod.id("gui/map/marker"));
                                float size = 5.0f;
                                // The 5x5 sprite is centred by subtracting 2.5 and truncating.
                                ISpatial s = Spatials.positionXYZ((int)(relX - size / 2f), (int)(relZ - size / 2f), 1).size((int) size, (int) size);

                                int colourSlot = WaypointMarkers.getColourSlotForEntry(e.getKey(), e.getValue());
                                int colour = WaypointMarkers.getColorForSlot(colourSlot);
                                // Example: colour 0xFF8800 unpacks to r 1.0, g 136/255 ≈ 0.53, b
                                // 0.0.
                                float r = ((colour >> 16) & 0xFF) / 255.0f;
                                float g = ((colour >> 8) & 0xFF) / 255.0f;
                                float b = (colour & 0xFF) / 255.0f;
                                RenderSystem.m_157429_(r, g, b, 1.0f);

                                ScreenRenderers.getImmediate().render(tex, poseStackRender, s);

                                // Resets the shader colour to white so the marker tint doesn't
                                // leak into later sprites.
                                RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
                            }
                            poseStackRender.m_85849_();
                        }

                        // Draw player head position markers
                        if (!VaultUtils.isPvPVault(vault) && vault.get(Vault.LISTENERS) != null && Minecraft.m_91087_().f_91073_ != null) {
                            ClientPacketListener netHandler = Minecraft.m_91087_().m_91403_();
                            if (netHandler != null) {
                                for (Listener otherListener : vault.get(Vault.LISTENERS).getAll()) {
                                    UUID id = otherListener.getId();
                                    // The local player is skipped; their position is already shown
                                    // by the arrow.
                                    if (id.equals(player.m_142081_())) continue;

                                    Player other = Minecraft.m_91087_().f_91073_.m_46003_(id);
                                    double rx, rz;
                                    // With a loaded player entity, its exact position is used;
                                    // otherwise the cached party position stands in, and a member
                                    // missing from that cache is skipped.
                                    if (other != null && other != player) {
                                        // This path halves the cell size as a float, so an odd
                                        // size keeps its half block.
                                        double ox = other.m_20185_() - (grid.get(GridGenerator.CELL_X) / 2.0f);
                                        double oz = other.m_20189_() - (grid.get(GridGenerator.CELL_Z) / 2.0f);
                                        rx = (ox / 47.0 - centerX) * scaleFactor;
                                        rz = (oz / 47.0 - centerZ) * scaleFactor;
                                    } else {
                                        ClientPartyData.PartyMember pm = ClientPartyData.getCachedMember(id);
                                        if (pm == null) continue;
                                        double ox = pm.posX - (grid.get(GridGenerator.CELL_X) / 2.0f);
                                        double oz = pm.posZ - (grid.get(GridGenerator.CELL_Z) / 2.0f);
                                        rx = (ox / 47.0 - centerX) * scaleFactor;
                                        rz = (oz / 47.0 - centerZ) * scaleFactor;
                                    }

                                    Vec2 rotatedPlayer = VectorHelper.rotateDegrees(new Vec2((float) rx, (float) rz), rotationOffset);
                                    rx = rotatedPlayer.f_82470_;
                                    rz = rotatedPlayer.f_82471_;

                                    PlayerInfo info = netHandler.m_104949_(id);
                                    // A player missing from the tab list has no skin to draw and
                                    // is skipped after the position work.
                                    if (info == null) continue;
                                    ResourceLocation skin = info.m_105337_();
                                    poseStackRender.m_85836_();
                                    // Lifts the head to z 2; the drawing call gets a size of 8.
                                    poseStackRender.m_85837_((float) rx, (float) rz, 2.0f);
                                    VaultMapOverlay.render2DHead(poseStackRender, skin, 8);
                                    poseStackRender.m_85849_();
                                }
                            }
                        }

                        // Restores the pose saved before the room layers, balancing that earlier
                        // save.
                        poseStackRender.m_85849_();
                    }
                }
        );

        // Drawn after the clipped contents so the frame outlines the finished map.
        background.render(
                ScreenRenderers.getImmediate(),
                poseStack,
                0,
                0,
                partialTick
        );
    }

    /**
     * Returns the first cake objective's room as (regionX, 0, regionZ). A placed cake is converted
     * from block to region coordinates by cell size; otherwise a pending region is used if both
     * coordinates are set. Returns null when there are no objectives or no cake objective has
     * either.
     */
    private BlockPos getCakeTargetRoom(Vault vault, GridGenerator grid) {
        if (!vault.has(Vault.OBJECTIVES)) return null;
        for (CakeObjective cakeObjective : vault.get(Vault.OBJECTIVES).getAll(CakeObjective.class)) {
            BlockPos cakePos = cakeObjective.get(CakeObjective.CAKE_POS);
            if (cakePos != null) {
                int cellX = grid.get(GridGenerator.CELL_X);
                int cellZ = grid.get(GridGenerator.CELL_Z);
                RegionPos regionPos = RegionPos.ofBlockPos(cakePos, cellX, cellZ);
                // The y of 0 is fixed so the result can be compared by equals against room
                // positions.
                return new BlockPos(regionPos.m_123341_(), 0, regionPos.m_123343_());
            }
            Integer pendingX = cakeObjective.get(CakeObjective.PENDING_CAKE_REGION_X);
            Integer pendingZ = cakeObjective.get(CakeObjective.PENDING_CAKE_REGION_Z);
            // A pending region needs both coordinates; with only one set, the loop moves on to the
            // next objective.
            if (pendingX != null && pendingZ != null) {
                return new BlockPos(pendingX, 0, pendingZ);
            }
        }
        return null;
    }


    @Override
    protected void renderEditing(ModuleRenderContext context) {
        PoseStack poseStack = context.getPoseStack();
        float partialTick = Minecraft.m_91087_().m_91296_();

        ForgeIngameGui.m_93172_(poseStack, 0, 0, 62, 62, 0xFF111111);

        new NineSliceElement<>(
                Spatials.positionXY(0, 0).size(62, 62),
                ScreenTextures.INSET_DARK_GREY_OUTLINE
        ).render(
                ScreenRenderers.getImmediate(),
                poseStack,
                0,
                0,
                partialTick
        );
    }

    @Override
    protected int baseWidth(ModuleRenderContext context) {
        // Matches the 62-pixel fill and frame, before the module scale is applied.
        return 62;
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        return 62;

    }

    @Override
    public HudPosition getPosition() {
        return ModOptions.MINIMAP_POS.getValue();
    }

    @Override
    public void resetToDefaultPosition() {
        ModOptions.MINIMAP_POS.resetToDefault();
        ModOptions.MINIMAP_SCALE.resetToDefault();
        ModOptions.MINIMAP_ZOOM.resetToDefault();
        ModOptions.MINIMAP_VISIBILITY.resetToDefault();
    }

    @Override
    public void setPosition(HudPosition pos) {
        ModOptions.MINIMAP_POS.setValue(pos);
    }

    @Override
    public float getScale() {
        return ModOptions.MINIMAP_SCALE.getValue();
    }

    @Override
    public List<ModuleSetting> getSettings() {
        // Settings appear in this order; each one reads and writes its ModOptions entry directly,
        // so a change applies on the next frame.
        return List.of(
                new ToggleButtonSetting(
                        "visibility",
                        new net.minecraft.network.chat.TextComponent("Visibility"),
                        new net.minecraft.network.chat.TextComponent("Cycle minimap display mode"),
                        () -> ModOptions.MINIMAP_VISIBILITY.getValue().getSerializedNameUpper(),
                        () -> ModOptions.MINIMAP_VISIBILITY.setValue(ModOptions.MINIMAP_VISIBILITY.getValue().cycle())
                ),
                new SliderSetting(
                        "size",
                        new net.minecraft.network.chat.TextComponent("Size"),
                        new net.minecraft.network.chat.TextComponent("Controls the size of the minimap in the inventory HUD."),
                        () -> new TextComponent("Size"),
                        ModOptions.MINIMAP_SCALE::getValue,
                        ModOptions.MINIMAP_SCALE::setValue
                ),
                new SliderSetting(
                        "zoom",
                        new net.minecraft.network.chat.TextComponent("Zoom"),
                        new net.minecraft.network.chat.TextComponent("Controls the size of the minimap in the inventory HUD."),
                        () -> new TextComponent("Zoom"),
                        ModOptions.MINIMAP_ZOOM::getValue,
                        ModOptions.MINIMAP_ZOOM::setValue
                ),
                new ToggleButtonSetting(
                        "icon_style",
                        new TextComponent("Icon Style"),
                        new TextComponent("Controls the icon style of the room icons within the Map feature."),
                        () -> ModOptions.SIMPLE_MAP_ICONS.getValue() ? "Simple" : "Default",
                        () -> ModOptions.SIMPLE_MAP_ICONS.setValue(!ModOptions.SIMPLE_MAP_ICONS.getValue())
                )
        );
    }

    @Override
    public boolean isHidden(ModuleRenderContext context) {
        // NEVER always hides the map; TAB shows it only while the tab key is held; any other mode
        // leaves it shown.
        VaultMapOverlay.MapVisibilityOption visibility = ModOptions.MINIMAP_VISIBILITY.getValue();

        return visibility == VaultMapOverlay.MapVisibilityOption.NEVER
                || (visibility == VaultMapOverlay.MapVisibilityOption.TAB && !InputEvents.isIsTabDown());
    }

    /**
     * Places one tunnel sprite using precomputed sin and cos rather than rotateDegrees. The room
     * point and the directional offset are each rotated, then added. Example at 90 degrees (sin 1,
     * cos 0): a point (3, 1) turns to (-1, 3). The sprite's X/Z texture swaps on odd quarter
     * turns, and the 8x8 box is centred on the point, with X tunnels nudged down one pixel as in
     * renderVault.
     */
    public static Pair<TextureAtlasRegion, ISpatial> getTextureSpatial(float relX, float relZ, float sinRotation, float cosRotation, Vec2 rotatedOffset, ResourceLocation id, Direction facing, boolean oddQuarterRotation) {
        // Apply room rotation
        float roomRotX = relX * cosRotation - relZ * sinRotation;
        float roomRotZ = relX * sinRotation + relZ * cosRotation;

        // Apply directional offset rotation
        float directionRotX = rotatedOffset.f_82470_ * cosRotation - rotatedOffset.f_82471_ * sinRotation;
        float directionRotZ = rotatedOffset.f_82470_ * sinRotation + rotatedOffset.f_82471_ * cosRotation;

        // Combine both rotations
        float x = roomRotX + directionRotX;
        float z = roomRotZ + directionRotZ;

        String path = id.m_135815_();
        boolean baseXTunnel = path.contains("tunnel_x");
        boolean isXTunnel = baseXTunnel;
        // Swap orientation on odd quarter rotations (90° and 270°)
        if (oddQuarterRotation) {
            isXTunnel = !isXTunnel;
        }

        boolean isSimple = ModOptions.SIMPLE_MAP_ICONS.getValue();
        TextureAtlasRegion tex = isXTunnel ?
                (isSimple ? ScreenTextures.SIMPLE_MAP_TUNNEL_X : ScreenTextures.MAP_TUNNEL_X) :
                (isSimple ? ScreenTextures.SIMPLE_MAP_TUNNEL_Z : ScreenTextures.MAP_TUNNEL_Z);


        float size = 8.0f;
        ISpatial s = Spatials.positionXYZ(
                (int) (x - size / 2f),
                (int) (z - size / 2f) + (baseXTunnel ? 1 : 0),
                1
        ).size((int) size, (int) size);
        return Pair.of(tex, s);
    }
}
