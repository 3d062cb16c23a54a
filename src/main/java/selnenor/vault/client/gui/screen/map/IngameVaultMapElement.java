/*
 * Draws a pannable, zoomable map of the rooms and tunnels discovered in one vault, with the local
 * player's arrow, waypoint markers, other listeners' heads, greed markers and completion overlays
 * on top. Discovery stats go into a position-to-id map, which VaultMapData.build turns into
 * mapData during onLayout whenever needsRebuild is set, so refreshData only takes effect after a
 * layout pass. Mouse handlers change viewportTranslation and viewportScale and save them to static
 * maps keyed by runtime class, so each class reopens with its last view. render applies centre,
 * translation and scale, rotates every map position by the vault's facing, and skips icons outside
 * the element; onHoverTooltip undoes those steps to find the room under the cursor.
 */
package selnenor.vault.client.gui.screen.map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Quaternion;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientPartyData;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ClipContainerElement;
import selnenor.vault.client.gui.framework.element.ContainerElement;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.element.spi.ITooltipElement;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.overlay.VaultMapOverlay;
import selnenor.vault.client.map.GreedMapMarkers;
import selnenor.vault.client.map.VaultMapData;
import selnenor.vault.client.map.VaultMapDataCache;
import selnenor.vault.client.map.VaultMapRenderHelper;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WaypointMarkers;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.stat.DetailedRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredTunnelStat;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.util.VectorHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec2;

import org.jetbrains.annotations.NotNull;

/**
 * Generic over its own subtype so subclasses keep fluent AbstractSpatialElement calls; each
 * concrete class also gets its own saved viewport because the static maps are keyed by getClass().
 */
public class IngameVaultMapElement<E extends IngameVaultMapElement<E>> extends AbstractSpatialElement<E>
        implements IRenderedElement, IGuiEventElement, ITooltipElement {
    /**
     * Shared by every instance of one runtime class and never cleared here, so pan and zoom
     * survive closing and reopening the screen within the same run.
     */
    private static final Map<Class<?>, Vec2> persistedTranslations = new HashMap<>();
    private static final Map<Class<?>, Float> persistedScales = new HashMap<>();
    private final Vault vault;
    /**
     * Rooms are added before tunnels, so a tunnel stored under the same BlockPos as a room
     * replaces that room's id.
     */
    private final Map<BlockPos, ResourceLocation> discovered = new HashMap<>();
    /**
     * Empty unless the six-argument constructor gets a non-null DetailedRoomStat; refreshData
     * never changes these two sets.
     */
    private Set<BlockPos> completedPositions = Collections.emptySet();
    private Set<BlockPos> failedPositions = Collections.emptySet();
    /**
     * Rebuilt only in onLayout while needsRebuild is true; until then render and onHoverTooltip
     * use the previous or empty data.
     */
    private VaultMapData mapData = VaultMapData.empty();
    private final CenterButton centerButton;
    private final ClipContainerElement<?> clipContainer;
    private final ContainerElement<?> innerContainer;

    /**
     * The translation is an offset in screen pixels from the element's centre, applied before the
     * scale, so it does not grow when zooming.
     */
    private Vec2 viewportTranslation;
    private float viewportScale;
    private boolean dragging;
    /**
     * Pointer position at the last pan step; each drag or move takes its delta from here, so
     * panning follows the cursor exactly.
     */
    private Vec2 lastMousePos;

    private boolean visible = true;
    /**
     * Starts true so the first onLayout builds mapData from the constructor's stats.
     */
    private boolean needsRebuild = true;

    public IngameVaultMapElement(ISpatial spatial, ISpatial size, Vault vault,
            DiscoveredRoomStat minimizedRooms, DiscoveredTunnelStat tunnels) {
        // Leaves detailedRooms null, so no room is shown as completed or failed.
        this(spatial, size, vault, minimizedRooms, tunnels, null);
    }

    public IngameVaultMapElement(ISpatial spatial, ISpatial size, Vault vault,
            DiscoveredRoomStat minimizedRooms, DiscoveredTunnelStat tunnels, DetailedRoomStat detailedRooms) {
        super(Spatials.positionXYZ(spatial).size(size.width(), size.height()));
        this.vault = vault;

        if (minimizedRooms != null) {
            this.discovered.putAll(minimizedRooms);
        }

        if (tunnels != null) {
            this.discovered.putAll(tunnels);
        }

        if (detailedRooms != null) {
            this.completedPositions = detailedRooms.getCompletedPositions();
            this.failedPositions = detailedRooms.getFailedPositions();
        }

        // These defaults are replaced at once by loadViewportTransforms, which either loads saved
        // values or saves these for the class.
        this.viewportScale = 1f;
        this.viewportTranslation = new Vec2(0f, 0f);
        this.dragging = false;
        this.lastMousePos = new Vec2(0f, 0f);
        loadViewportTransforms();

        // The position is a placeholder; render moves the button to the bottom-right corner each
        // frame before drawing it.
        this.centerButton = new CenterButton(0,
                0,
                18,
                16,
                TextComponent.f_131282_,
                b -> resetViewport()
        );

        // Both containers match this element's size; clipContainer is laid out in onLayout against
        // this element's worldSpatial and follows setVisible.
        this.clipContainer = new ClipContainerElement<>(Spatials.positionXYZ(0, 0, 0).size(this.width(), this.height()));
        this.innerContainer = new ContainerElement<>(Spatials.positionXYZ(0, 0, 0).size(this.width(), this.height()));
        this.clipContainer.getElementStore().addElement(this.innerContainer);

    }

    /**
     * Replaces all discovered entries, drops the cached data for this vault and requests a layout,
     * so the next onLayout rebuilds mapData; a null argument just leaves that kind out.
     */
    public void refreshData(DiscoveredRoomStat minimizedRooms, DiscoveredTunnelStat tunnels) {
        this.discovered.clear();

        if (minimizedRooms != null) {
            this.discovered.putAll(minimizedRooms);
        }
        if (tunnels != null) {
            this.discovered.putAll(tunnels);
        }

        VaultMapDataCache.invalidate(this.vault);
        this.needsRebuild = true;
        ScreenLayout.requestLayout();
    }

    /**
     * Called by the centre button; it saves the reset values too, so a reopened screen starts
     * centred instead of restoring the old pan.
     */
    private void resetViewport() {
        this.viewportTranslation = new Vec2(0f, 0f);
        this.viewportScale = 1f;
        saveViewportTransforms();
        ScreenLayout.requestLayout();
    }

    /**
     * Translation and scale are read together when the translation key exists; otherwise the
     * defaults are stored so later instances find an entry.
     */
    private void loadViewportTransforms() {
        Class<?> cls = this.getClass();
        if (persistedTranslations.containsKey(cls)) {
            this.viewportTranslation = persistedTranslations.get(cls);
            this.viewportScale = persistedScales.getOrDefault(cls, 1f);
        } else {
            this.viewportTranslation = new Vec2(0f, 0f);
            this.viewportScale = 1f;
            saveViewportTransforms();
        }
        // Uses the same 0.5 and 5 bounds as the scroll handler, so a stored scale meets the same
        // limits as one set by scrolling.
        viewportScale = Mth.m_14036_(viewportScale, 0.5f, 5f);
    }

    /**
     * Called after each pan, zoom or reset, so the saved view is always the latest; the stored
     * Vec2 is never mutated, because every handler replaces viewportTranslation with a new Vec2.
     */
    private void saveViewportTransforms() {
        persistedTranslations.put(this.getClass(), viewportTranslation);
        persistedScales.put(this.getClass(), viewportScale);
    }

    @Override
    public void onLayout(ISize parentSize, ISpatial spatial, ISpatial parentSpatial) {
        super.onLayout(parentSize, spatial, parentSpatial);
        // The clip container is laid out inside this element's world position, so clipping follows
        // the element when it moves.
        this.clipContainer.onLayout(parentSize, spatial, this.worldSpatial);
        if (this.needsRebuild) {
            this.mapData = VaultMapData.build(
                    this.discovered,
                    this.completedPositions,
                    this.failedPositions);
            this.needsRebuild = false;
        }
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        // Bounds are inclusive on all four edges, matching width m_5711_ and height m_93694_ of
        // the button.
        if (this.centerButton != null && mouseX >= this.centerButton.f_93620_
                && mouseX <= this.centerButton.f_93620_ + this.centerButton.m_5711_()
                && mouseY >= this.centerButton.f_93621_
                && mouseY <= this.centerButton.f_93621_ + this.centerButton.m_93694_()) {
            this.centerButton.m_5691_();
            return true;
        }
        // Any other click inside the element starts a pan, recording the anchor point that the
        // drag and move handlers measure from.
        if (this.contains(mouseX, mouseY)) {
            this.dragging = true;
            this.lastMousePos = new Vec2((float) mouseX, (float) mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseReleased(double mouseX, double mouseY, int button) {
        if (this.dragging) {
            this.dragging = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.dragging) {
            float dx = (float) (mouseX - this.lastMousePos.f_82470_);
            float dy = (float) (mouseY - this.lastMousePos.f_82471_);
            this.viewportTranslation = new Vec2(
                    this.viewportTranslation.f_82470_ + dx,
                    this.viewportTranslation.f_82471_ + dy);
            // Moving the anchor to the current pointer means a following onMouseMoved for the same
            // position sees zero delta, so a step is never applied twice.
            this.lastMousePos = new Vec2((float) mouseX, (float) mouseY);
            saveViewportTransforms();
            return true;
        }
        return false;
    }

    @Override
    public void onMouseMoved(double mouseX, double mouseY) {
        if (this.dragging && this.contains(mouseX, mouseY)) {
            final float dx = (float) (mouseX - this.lastMousePos.f_82470_);
            final float dy = (float) (mouseY - this.lastMousePos.f_82471_);
            this.viewportTranslation = new Vec2(this.viewportTranslation.f_82470_ + dx,
                    this.viewportTranslation.f_82471_ + dy);
            this.lastMousePos = new Vec2((float) mouseX, (float) mouseY);
            saveViewportTransforms();
        } else if (!this.contains(mouseX, mouseY)) {
            this.dragging = false;
        }
    }

    @Override
    public boolean onMouseScrolled(double mouseX, double mouseY, double delta) {
        if (!this.contains(mouseX, mouseY))
            return false;
        // compute the map center in screen space.
        float mapCenterX = x() + width() / 2f;
        float mapCenterY = y() + height() / 2f;
        // compute the vector from the map center to the mouse.
        float zoomX = (float) mouseX - mapCenterX;
        float zoomY = (float) mouseY - mapCenterY;
        float oldScale = viewportScale;
        // Zooming scales about the map centre, so a point at offset p from the centre moves to
        // p*k. Scaling the translation by k and adding p*(1-k) keeps the point under the cursor fixed. Example:
        // cursor 20px right of centre, scale 1 to 1.1, k = 1.1, translation shifts by 20*(-0.1) =
        // -2.
        viewportScale += delta * 0.1f * viewportScale;
        viewportScale = Mth.m_14036_(viewportScale, 0.5f, 5.0f);
        // Taken after the bounds are applied, so at a limit the factor is 1 and the translation
        // stays unchanged.
        float zoomFactor = viewportScale / oldScale;
        float newTransX = this.viewportTranslation.f_82470_ * zoomFactor + zoomX * (1f - zoomFactor);
        float newTransY = this.viewportTranslation.f_82471_ * zoomFactor + zoomY * (1f - zoomFactor);
        this.viewportTranslation = new Vec2(newTransX, newTransY);
        saveViewportTransforms();
        return true;
    }

    @Override
    public boolean onHoverTooltip(
            ITooltipRenderer tooltipRenderer,
            @NotNull PoseStack poseStack,
            int mouseX,
            int mouseY,
            TooltipFlag tooltipFlag) {
        // No tooltip while hidden, outside the element, or before any rooms or tunnels have been
        // built into mapData.
        if (!this.isVisible() || !this.contains(mouseX, mouseY) || mapData.isEmpty()) {
            return false;
        }
        float mapCenterX = x() + width() / 2f;
        float mapCenterY = y()+ height() / 2f;
        float relMouseX = mouseX - mapCenterX;
        float relMouseY = mouseY - mapCenterY;
        relMouseX -= this.viewportTranslation.f_82470_;
        relMouseY -= this.viewportTranslation.f_82471_;
        relMouseX /= this.viewportScale;
        relMouseY /= this.viewportScale;

        float iconSize = 8f;  // Base 8px icon size
        // Facing falls back to NORTH when the vault has no world or no facing, the same fallback
        // render uses, so hit tests and drawn icons rotate alike.
        Direction facing = vault.getOptional(Vault.WORLD)
                .map(w -> w.getOr(WorldManager.FACING, Direction.NORTH))
                .orElse(Direction.NORTH);
        float rotationOffset = 180f - facing.m_122435_();
        // The first room whose box contains the cursor wins; later overlapping rooms get no
        // tooltip.
        for (VaultMapData.Room room : mapData.getRooms()) {
            Vec2 rotatedRoom = VectorHelper.rotateDegrees(new Vec2(room.getRelativeX(), room.getRelativeZ()), rotationOffset);
            float iconX = rotatedRoom.f_82470_;
            float iconZ = rotatedRoom.f_82471_;

            // Hit box around the room icon, shifted to match where it is drawn
            if (relMouseX >= iconX + 1.5f - iconSize / 2 &&
                    relMouseX <= iconX + 5.5f + iconSize / 2 &&
                    relMouseY >= iconZ + 2.0f - iconSize / 2 &&
                    relMouseY <= iconZ + 6.0f + iconSize / 2) {

                // Shift state is read each hover, so holding shift changes the text on the next
                // frame without moving the mouse.
                boolean shiftPressed = Screen.m_96638_();
                String tooltipText = VaultMapRenderHelper.getTooltipText(room.getRoomId(), shiftPressed);

                tooltipRenderer.renderComponentTooltip(
                        poseStack,
                        Collections.singletonList(new TextComponent(tooltipText)),
                        mouseX,
                        mouseY,
                        TooltipDirection.RIGHT);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setVisible(boolean visible){
        this.visible = visible;
        this.clipContainer.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Forward form of the render transform: screen = centre + translation + map * scale. A room at
     * map X 10 with centre 100, translation 0 and scale 2 lands at 120 with half-extent 8, so it
     * is kept while 112..128 overlaps the element's horizontal span.
     */
    private boolean shouldRenderIcon(float centerX, float centerY, float iconX, float iconY, float scaledSize) {
        // Transform icon position to screen coordinates
        float halfIconScaled = (scaledSize / 2f) * this.viewportScale;
        float screenX = centerX + this.viewportTranslation.f_82470_ + (iconX * this.viewportScale);
        float screenY = centerY + this.viewportTranslation.f_82471_ + (iconY * this.viewportScale);

        // Check if icon is within element bounds
        float elemX = x();
        float elemXMax = elemX + width();
        float elemY = y();
        float elemYMax = elemY + height();

        // A partly visible icon still passes, so icons crossing an edge are drawn and cut by the
        // clip region rather than vanishing early.
        return (screenX + halfIconScaled >= elemX) &&
                (screenX - halfIconScaled <= elemXMax) &&
                (screenY + halfIconScaled >= elemY) &&
                (screenY - halfIconScaled <= elemYMax);
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        if (!this.isVisible())
            return;
        poseStack.m_85836_();
        // Every exit path after this line calls endClipRegion, including the early return for a
        // vault without a GridGenerator.
        renderer.beginClipRegion(this.worldSpatial);

        float centerX = x() + width() / 2f;
        float centerY = y() + height() / 2f;
        poseStack.m_85837_(centerX, centerY, 0);
        poseStack.m_85837_(this.viewportTranslation.f_82470_, this.viewportTranslation.f_82471_, 1);
        poseStack.m_85841_(this.viewportScale, this.viewportScale, 1.0f);

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            // Without a GridGenerator there are no cell sizes to place players with, so the method
            // returns early and the centre button is not drawn that frame.
            if(!(vault.get(Vault.WORLD)
                    .get(WorldManager.GENERATOR) instanceof GridGenerator _generator)){
                renderer.endClipRegion();
                poseStack.m_85849_();
                return;
            }

            GridGenerator generator = _generator;
            if (!this.mapData.isEmpty()) {
                float mapCenterX = this.mapData.getCenterX();
                float mapCenterZ = this.mapData.getCenterZ();
                // Eight map pixels per grid step, matching the 8x8 room icons.
                float scaleFactor = 8f;

                Direction facing = vault.getOptional(Vault.WORLD)
                        .map(w -> w.getOr(WorldManager.FACING, Direction.NORTH))
                        .orElse(Direction.NORTH);
                // The same rotation is applied to the player, markers, heads, rooms, tunnel
                // positions and tunnel offsets, so they stay aligned after the map turns.
                float rotationOffset = 180f - facing.m_122435_();

                boolean simpleIcons = ModOptions.SIMPLE_MAP_ICONS.getValue();

                // Render player position and rotation
                float exactX = player.m_142538_().m_123341_() - generator.get(GridGenerator.CELL_X)/2;
                float exactZ = player.m_142538_().m_123343_() - generator.get(GridGenerator.CELL_Z)/2;
                float playerGridX = exactX / 47.0f;
                float playerGridZ = exactZ / 47.0f;

                float playerOffsetX = (playerGridX - mapCenterX) * scaleFactor;
                float playerOffsetZ = (playerGridZ - mapCenterZ) * scaleFactor;

                Vec2 rotatedPlayerPos = VectorHelper.rotateDegrees(new Vec2(playerOffsetX, playerOffsetZ), rotationOffset);
                poseStack.m_85836_();
                // The -4 and -4.25 offsets and the equal and opposite half-texture offsets around
                // the rotation and 0.75 scale make the 17px arrow turn about its own middle near
                // the player's point.
                poseStack.m_85837_(rotatedPlayerPos.f_82470_ - 4f, rotatedPlayerPos.f_82471_ - 4.25f, 2f);

                // Adds 180 and the map rotation to the player's m_146908_ value, so the arrow
                // turns with the map.
                float rotation = player.m_146908_() + 180f + rotationOffset;
                int arrowTextureSize = 17;
                float arrowScale = 0.75f;
                poseStack.m_85837_(arrowTextureSize / 2f, arrowTextureSize / 2f, 0);
                poseStack.m_85845_(Quaternion.m_175228_(0, 0, (float) Math.toRadians(rotation)));
                poseStack.m_85841_(arrowScale, arrowScale, 1f);
                poseStack.m_85837_(-(arrowTextureSize / 2f), -(arrowTextureSize / 2f), 0);

                renderer.render((ModOptions.SIMPLE_MAP_ICONS.getValue() ? ScreenTextures.SIMPLE_MINIMAP_ARROW
                                : ScreenTextures.MINIMAP_ARROW), poseStack,
                        Spatials.positionXYZ(0, 0, 300).size(arrowTextureSize, arrowTextureSize));
                poseStack.m_85849_();

                if (vault.get(Vault.MAP_MARKERS) != null) {
                    for (Map.Entry<Integer, WaypointMarkers.Marker> entry : vault.get(Vault.MAP_MARKERS).entrySet()) {
                        BlockPos pos = entry.getValue().getPosition();

                        // Marker positions go straight into the grid division with no half-cell
                        // subtraction, unlike player positions, and get an extra facing-based
                        // offset from VaultMapOverlay.
                        float gridX = pos.m_123341_() / 47.0f;
                        float gridZ = pos.m_123343_() / 47.0f;
                        float relX = (gridX - mapCenterX) * scaleFactor;
                        float relZ = (gridZ - mapCenterZ) * scaleFactor;

                        Vec2 waypointOffset = VaultMapOverlay.getWaypointOffset(facing);
                        Vec2 rotatedPosition = VectorHelper.rotateDegrees(new Vec2(relX, relZ), rotationOffset);
                        Vec2 rotatedOffset = VectorHelper.rotateDegrees(waypointOffset, rotationOffset);

                        relX = rotatedPosition.f_82470_ + rotatedOffset.f_82470_;
                        relZ = rotatedPosition.f_82471_ + rotatedOffset.f_82471_;

                        TextureAtlasRegion tex = TextureAtlasRegion.of(ModTextureAtlases.VAULT_MAP, VaultMod.id("gui/map/marker"));
                        int slot = WaypointMarkers.getColourSlotForEntry(entry.getKey(), entry.getValue());
                        int colour = WaypointMarkers.getColorForSlot(slot);
                        // Splits the packed RGB value: 0xFF8000 gives r 1.0, g about 0.502 and b
                        // 0.
                        float r = ((colour >> 16) & 0xFF) / 255f;
                        float g = ((colour >> 8) & 0xFF) / 255f;
                        float b = (colour & 0xFF) / 255f;
                        RenderSystem.m_157429_(r, g, b, 1f);
                        ScreenRenderers.getImmediate().render(
                                tex,
                                poseStack,
                                Spatials.positionXYZ((int)(relX - 2.5f), (int)(relZ - 2.5f), 10)
                        );
                        // The colour is reset after each marker so later textures, including the
                        // next marker's, are not tinted by it.
                        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
                    }
                }

                // Other players are hidden in PvP vaults; in other vaults every listener but the
                // local player gets a head.
                if (!VaultUtils.isPvPVault(vault)
                        && vault.get(Vault.LISTENERS) != null
                    && Minecraft.m_91087_().f_91073_ != null) {
                    ClientPacketListener netHandler = Minecraft.m_91087_().m_91403_();
                    if (netHandler != null) {
                        for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
                            UUID playerId = listener.getId();
                            if (playerId.equals(player.m_142081_())) {
                                continue;
                            }

                            Player otherPlayer = Minecraft.m_91087_().f_91073_.m_46003_(playerId);
                            double relX, relZ;

                            // A player loaded in the client world uses its live position;
                            // otherwise the cached party position is used, and a listener with
                            // neither is skipped.
                            if (otherPlayer != null && otherPlayer != player) {
                                float otherExactX = (float) otherPlayer.m_20185_()
                                        - generator.get(GridGenerator.CELL_X)/2;
                                float otherExactZ = (float) otherPlayer.m_20189_()
                                        - generator.get(GridGenerator.CELL_Z)/2;
                                float otherGridX = otherExactX / 47.0f;
                                float otherGridZ = otherExactZ / 47.0f;
                                relX = (otherGridX - mapCenterX) * scaleFactor;
                                relZ = (otherGridZ - mapCenterZ) * scaleFactor;
                            } else {
                                ClientPartyData.PartyMember member = ClientPartyData.getCachedMember(playerId);
                                if (member == null)
                                    continue;

                                float memberExactX = (float) (member.posX
                                        - generator.get(GridGenerator.CELL_X)/2);
                                float memberExactZ = (float) (member.posZ
                                        - generator.get(GridGenerator.CELL_Z)/2);
                                float memberGridX = memberExactX / 47.0f;
                                float memberGridZ = memberExactZ / 47.0f;
                                relX = (memberGridX - mapCenterX) * scaleFactor;
                                relZ = (memberGridZ - mapCenterZ) * scaleFactor;
                            }

                            Vec2 rotatedPlayer = VectorHelper.rotateDegrees(new Vec2((float) relX, (float) relZ), rotationOffset);
                            relX = rotatedPlayer.f_82470_;
                            relZ = rotatedPlayer.f_82471_;

                            // A listener missing from the server's player list is skipped after
                            // its position is computed, since there is no skin to draw.
                            PlayerInfo info = netHandler.m_104949_(playerId);
                            if (info == null)
                                continue;

                            ResourceLocation skinLocation = info.m_105337_();
                            poseStack.m_85836_();
                            poseStack.m_85837_((float) relX, (float) relZ, 200);
                            VaultMapOverlay.render2DHead(poseStack, skinLocation, 8);
                            poseStack.m_85849_();
                        }
                    }
                }

                // Render rooms
                GreedMapMarkers greedMapMarkers = GreedMapMarkers.of(vault);
                for (VaultMapData.Room room : this.mapData.getRooms()) {
                    Vec2 rotatedRoom = VectorHelper.rotateDegrees(new Vec2(room.getRelativeX(), room.getRelativeZ()), rotationOffset);
                    // Rooms whose 8px icon would fall wholly outside the element are skipped
                    // before their texture is resolved.
                    if (!shouldRenderIcon(centerX, centerY, rotatedRoom.f_82470_, rotatedRoom.f_82471_, 8f))
                        continue;
                    TextureAtlasRegion atlasRegion = VaultMapRenderHelper.resolveRoomTexture(room.getRoomId(), facing, rotationOffset, simpleIcons);
                    // Greed tint wraps only the base room texture; the completion overlays and
                    // greed markers drawn after it are untinted.
                    VaultMapRenderHelper.drawWithTint(greedMapMarkers.getRoomTint(room, atlasRegion),
                            () -> renderer.render(atlasRegion, poseStack,
                                    Spatials.positionXYZ(
                                            (int) (rotatedRoom.f_82470_ - 4f),
                                            (int) (rotatedRoom.f_82471_ - 4f), 0)
                                            .size(8, 8)));
                    // Completed takes precedence, so a room in both sets shows only the completed
                    // overlay.
                    if (room.isCompleted()) {
                        renderer.render(ScreenTextures.MAP_ROOM_COMPLETE, poseStack,
                                Spatials.positionXYZ(
                                        (int) (rotatedRoom.f_82470_ - 4f),
                                        (int) (rotatedRoom.f_82471_ - 4f), 1)
                                        .size(8, 8));
                    } else if (room.isFailed()) {
                        renderer.render(ScreenTextures.MAP_ROOM_FAILED, poseStack,
                                Spatials.positionXYZ(
                                        (int) (rotatedRoom.f_82470_ - 4f),
                                        (int) (rotatedRoom.f_82471_ - 4f), 1)
                                        .size(8, 8));
                    }
                    for (TextureAtlasRegion greedMarker : greedMapMarkers.getMarkers(room, rotationOffset)) {
                        renderer.render(greedMarker, poseStack,
                                Spatials.positionXYZ(
                                        (int) (rotatedRoom.f_82470_ - 4f),
                                        (int) (rotatedRoom.f_82471_ - 4f), 1)
                                        .size(8, 8));
                    }
                }

                // Render tunnels
                for (VaultMapData.Tunnel tunnel : this.mapData.getTunnels()) {
                    Vec2 rotatedPosition = VectorHelper.rotateDegrees(new Vec2(tunnel.getRelativeX(), tunnel.getRelativeZ()), rotationOffset);
                    Vec2 tunnelOffset = VaultMapOverlay.getTunnelOffset(tunnel.getId(), facing);
                    Vec2 rotatedOffset = VectorHelper.rotateDegrees(tunnelOffset, rotationOffset);

                    float relX = rotatedPosition.f_82470_ + rotatedOffset.f_82470_;
                    float relZ = rotatedPosition.f_82471_ + rotatedOffset.f_82471_;

                    if (!shouldRenderIcon(centerX, centerY, relX, relZ, 8f))
                        continue;

                    // Orientation comes from the id's path; for a rotationOffset of 90 or -90,
                    // rounding gives an odd quarter count and the X and Z textures swap, while 0
                    // or 180 keeps them.
                    boolean xTunnel = tunnel.getId().m_135815_().contains("tunnel_x");
                    if ((Math.abs(Math.round(rotationOffset / 90f))) % 2 == 1)
                        xTunnel = !xTunnel;

                    TextureAtlasRegion tex = xTunnel
                            ? (simpleIcons ? ScreenTextures.SIMPLE_MAP_TUNNEL_X : ScreenTextures.MAP_TUNNEL_X)
                            : (simpleIcons ? ScreenTextures.SIMPLE_MAP_TUNNEL_Z : ScreenTextures.MAP_TUNNEL_Z);

                    renderer.render(tex, poseStack,
                            Spatials.positionXYZ(
                                    (int) (relX - 4f),
                                    (int) (relZ - 4f) + (tunnel.getId().m_135815_().contains("tunnel_x") ? 1 : 0), 1)
                                    .size(8, 8));
                }
            }
        }

        // The centre button is drawn after the clip region ends, so panning and zooming never hide
        // or move it.
        renderer.endClipRegion();
        poseStack.m_85849_();

        if (this.centerButton != null) {
            poseStack.m_85836_();
            poseStack.m_85837_(0, 1, 2);
            // Keeps the button 20px from the right and 17px from the bottom edge; onMouseClicked
            // reads these same fields for its hit test.
            this.centerButton.f_93620_ = x() + width() - 20;
            this.centerButton.f_93621_ = y() + height() - 17;
            this.centerButton.m_6305_(poseStack, mouseX, mouseY, partialTicks);
            poseStack.m_85849_();
        }

    }

    /**
     * A Button whose press action is set by the map element and whose m_7906_ override draws a
     * fixed 16x16 icon instead of the usual look.
     */
    public static class CenterButton extends Button {
        public CenterButton(int pX, int pY, int pWidth, int pHeight,
                            Component pMessage, OnPress pOnPress) {
            super(pX, pY, pWidth, pHeight, pMessage, pOnPress, Button.f_93716_);
        }

        @Override
        protected void m_7906_(@Nonnull PoseStack poseStack, @Nonnull Minecraft minecraft, int mouseX, int mouseY) {

            // Binds ScreenTextures.UI_RESOURCE to texture slot 0 and resets the colour to white
            // before drawing, so an earlier tint cannot colour the icon.
            RenderSystem.m_157456_(0, ScreenTextures.UI_RESOURCE);
            RenderSystem.m_157429_(1F, 1F, 1F, 1F);
            // Draws the region at 192,0 of size 16x16 from that texture, one pixel right of the
            // button's stored x.
            m_93228_(poseStack, this.f_93620_ + 1, this.f_93621_, 192, 0,
                    16, 16);
        }
    }
}
