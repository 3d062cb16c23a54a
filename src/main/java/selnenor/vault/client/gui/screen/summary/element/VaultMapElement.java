/*
 * Draws a pannable, zoomable map of discovered vault rooms and tunnels inside a clipped region,
 * with a small button that returns the view to its default. Room and tunnel positions are merged
 * into one map, turned into VaultMapData during layout when a rebuild is flagged, and then drawn
 * and hit-tested for tooltips in the same rotated, centred and scaled frame. A click starts a
 * drag, drags and moves add to the translation, and scrolling changes the scale around the cursor.
 * Each change to the view is written to static maps keyed by the runtime class, so the next
 * instance of the same class opens with the same view.
 */
package selnenor.vault.client.gui.screen.summary.element;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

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
import selnenor.vault.client.map.VaultMapData;
import selnenor.vault.client.map.VaultMapDataCache;
import selnenor.vault.client.map.VaultMapRenderHelper;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.stat.DetailedRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredTunnelStat;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.VectorHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec2;

import org.jetbrains.annotations.NotNull;

/**
 * E is the element's own concrete type, passed on to AbstractSpatialElement.
 */
public class VaultMapElement<E extends VaultMapElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement, IGuiEventElement, ITooltipElement {
    // Static persistence for viewport transforms per concrete class
    private static final Map<Class<?>, Vec2> persistedTranslations = new HashMap<>();
    private static final Map<Class<?>, Float> persistedScales = new HashMap<>();

    private final Vault vault;
    /**
     * Rooms are added before tunnels, so a tunnel entry at the same BlockPos replaces the room
     * entry.
     */
    private final Map<BlockPos, ResourceLocation> discovered = new HashMap<>();
    /**
     * These stay empty unless a DetailedRoomStat reaches the constructor; refreshData does not
     * touch them.
     */
    private Set<BlockPos> completedPositions = Collections.emptySet();
    private Set<BlockPos> failedPositions = Collections.emptySet();
    /**
     * Starts empty, so render and onHoverTooltip draw nothing until the first onLayout builds real
     * data.
     */
    private VaultMapData mapData = VaultMapData.empty();

    private final CenterButton centerButton;

    private final ClipContainerElement<?> clipContainer;
    private final ContainerElement<?> innerContainer;

    // Viewport transform: translation (in px) and scale, persisted per class
    private Vec2 viewportTranslation;
    private float viewportScale;

    /**
     * Set by a click inside the bounds and cleared by any release or by the mouse leaving the
     * bounds.
     */
    private boolean dragging;
    private Vec2 lastMousePos;

    // Cached visibility
    private boolean visible = true;

    /**
     * True at construction so the first onLayout builds mapData; refreshData sets it again.
     */
    private boolean needsRebuild = true;

    public VaultMapElement(ISpatial position,
                           ISpatial size,
                           Vault vault,
                           DiscoveredRoomStat discoveredRooms,
                           DiscoveredTunnelStat discoveredTunnels) {
        // Passing null for the detailed stat leaves the completed and failed sets empty, so no
        // room gets a completion overlay.
        this(position, size, vault, discoveredRooms, discoveredTunnels, null);
    }

    public VaultMapElement(ISpatial position,
                           ISpatial size,
                           Vault vault,
                           DiscoveredRoomStat discoveredRooms,
                           DiscoveredTunnelStat discoveredTunnels,
                           DetailedRoomStat detailedRoomStat) {
        super(Spatials.positionXYZ(position).size(size.width(), size.height()));
        this.vault = vault;

        if (discoveredRooms != null)
            this.discovered.putAll(discoveredRooms);

        if (discoveredTunnels != null)
            this.discovered.putAll(discoveredTunnels);

        if (detailedRoomStat != null) {
            this.completedPositions = detailedRoomStat.getCompletedPositions();
            this.failedPositions = detailedRoomStat.getFailedPositions();
        }

        // Initialize viewport to config-based default scale and center
        this.viewportScale = defaultScale();
        this.viewportTranslation = new Vec2(0.0f, 0.0f);
        this.dragging = false;
        this.lastMousePos = new Vec2(0, 0);

        // Load persisted transforms for this class if available
        loadViewportTransforms();

        // The button is placed at 0,0 here; render moves it to the bottom-right corner each frame.
        this.centerButton = new CenterButton(0, 0, 18, 16, TextComponent.f_131282_, (button) -> {
            resetViewport();
        });

        // The clip container holds innerContainer. Its region is refreshed in onLayout.
        this.clipContainer = new ClipContainerElement<>(Spatials.positionXYZ(0, 0, 0).size(this.width(), this.height()));
        this.innerContainer = new ContainerElement<>(Spatials.positionXYZ(0, 0, 0).size(this.width(), this.height()));
        this.clipContainer.getElementStore().addElement(this.innerContainer);
    }

    /**
     * The option is read on each call, so a reset picks up the current configured zoom.
     */
    private float defaultScale() {
        return ModOptions.MINIMAP_ZOOM.getValue().floatValue();
    }

    /**
     * Rebuilds the merged position map, invalidates the shared cache entry for this vault, and
     * requests a layout. The new data only takes effect once onLayout runs and sees needsRebuild.
     */
    public void refreshData(DiscoveredRoomStat discoveredRooms, DiscoveredTunnelStat discoveredTunnels) {
        this.discovered.clear();

        if (discoveredRooms != null)
            this.discovered.putAll(discoveredRooms);

        if (discoveredTunnels != null)
            this.discovered.putAll(discoveredTunnels);

        VaultMapDataCache.invalidate(this.vault);

        this.needsRebuild = true;
        ScreenLayout.requestLayout();
    }

    /**
     * Clears the pan and restores the configured scale. Saving here means other instances of the
     * class also reopen reset.
     */
    private void resetViewport() {
        // Reset translation and scale to the minimap zoom default and persist
        this.viewportTranslation = new Vec2(0.0f, 0.0f);
        this.viewportScale = defaultScale();
        saveViewportTransforms();
        ScreenLayout.requestLayout();
    }

    /**
     * A persisted translation is reused as stored. A missing scale falls back to the configured
     * default. With no entry yet, the defaults are saved so the class gets one, and the scale is
     * clamped to 0.5–5.0 either way.
     */
    private void loadViewportTransforms() {
        Class<?> cls = this.getClass();
        if (persistedTranslations.containsKey(cls)) {
            this.viewportTranslation = persistedTranslations.get(cls);
            this.viewportScale = persistedScales.getOrDefault(cls, defaultScale());
        } else {
            // Nothing persisted for this class: start from config-based scale, centered view
            this.viewportTranslation = new Vec2(0.0f, 0.0f);
            this.viewportScale = defaultScale();
            saveViewportTransforms();
        }
        // Clamp to valid range to avoid invalid persisted state
        this.viewportScale = Mth.m_14036_(this.viewportScale, 0.5f, 5.0f);
    }

    private void saveViewportTransforms() {
        persistedTranslations.put(this.getClass(), this.viewportTranslation);
        persistedScales.put(this.getClass(), this.viewportScale);
    }

    /**
     * The clip region follows this element's worldSpatial on every layout, while the pan and zoom
     * are kept. mapData is built only here, so changes from refreshData show up only after a
     * layout pass.
     */
    @Override
    public void onLayout(ISize earlierSize, ISpatial earlierSpatial, ISpatial newSpatial) {
        super.onLayout(earlierSize, earlierSpatial, newSpatial);

        // Only keep the clip region updated; do NOT recenter unless user presses the center button
        this.clipContainer.onLayout(earlierSize, earlierSpatial, this.worldSpatial);

        if (needsRebuild) {
            this.mapData = VaultMapData.build(this.discovered, this.completedPositions, this.failedPositions);
            this.needsRebuild = false;
        }
    }

    /**
     * The button area is tested first, so a click on it resets the view without starting a drag.
     * The bounds include both edges and use the position set by the last render, so before the
     * first frame they sit at 0,0. The button argument is not checked, so any mouse button can
     * start a drag.
     */
    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        // Handle center button click
        if (centerButton != null &&
                mouseX >= centerButton.f_93620_ && mouseX <= centerButton.f_93620_ + centerButton.m_5711_() &&
                mouseY >= centerButton.f_93621_ && mouseY <= centerButton.f_93621_ + centerButton.m_93694_()) {
            centerButton.m_5691_();  // This will call resetViewport via the lambda
            return true;
        }

        // Returning true consumes the click, so elements behind the map do not get it.
        if (this.contains(mouseX, mouseY)) {
            this.dragging = true;
            this.lastMousePos = new Vec2((float) mouseX, (float) mouseY);
            return true;
        }

        return false;
    }

    /**
     * Any button ends a drag. Returning false when no drag is active lets the release pass to
     * other handlers.
     */
    @Override
    public boolean onMouseReleased(double mouseX, double mouseY, int button) {
        if (this.dragging) {
            this.dragging = false;
            return true;
        }
        return false;
    }

    /**
     * The delta is taken from lastMousePos, not from dragX and dragY. For example, last (100,50)
     * and mouse (104,47) move the translation by (4,-3).
     */
    @Override
    public boolean onMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.dragging) {
            // Map drag in pixels
            float dx = (float) (mouseX - this.lastMousePos.f_82470_);
            float dy = (float) (mouseY - this.lastMousePos.f_82471_);
            this.viewportTranslation = new Vec2(this.viewportTranslation.f_82470_ + dx, this.viewportTranslation.f_82471_ + dy);
            this.lastMousePos = new Vec2((float) mouseX, (float) mouseY);
            saveViewportTransforms();
            return true;
        }
        return false;
    }

    /**
     * Because this handler and onMouseDragged both update lastMousePos, a move and a drag at the
     * same position add the delta only once. Leaving the bounds ends the drag even while the
     * button is still held.
     */
    @Override
    public void onMouseMoved(double mouseX, double mouseY) {
        // Also pan on mouse move while the dragging flag is active
        if (this.dragging && this.contains(mouseX, mouseY)) {
            float dx = (float) (mouseX - this.lastMousePos.f_82470_);
            float dy = (float) (mouseY - this.lastMousePos.f_82471_);
            this.viewportTranslation = new Vec2(this.viewportTranslation.f_82470_ + dx, this.viewportTranslation.f_82471_ + dy);
            this.lastMousePos = new Vec2((float) mouseX, (float) mouseY);
            saveViewportTransforms();
        } else if (!this.contains(mouseX, mouseY)) {
            // Stop dragging once the mouse leaves the element bounds
            this.dragging = false;
        }
    }

    /**
     * Outside the bounds it returns false, so the scroll can go to other elements.
     */
    @Override
    public boolean onMouseScrolled(double mouseX, double mouseY, double scroll) {
        if (!this.contains(mouseX, mouseY)) {
            return false;
        }

        // Handle zoom around the mouse position
        float mapCenterX = this.x() + this.width() / 2.0f;
        float mapCenterY = this.y() + this.height() / 2.0f;
        float zoomX = (float) mouseX - mapCenterX;
        float zoomY = (float) mouseY - mapCenterY;

        float oldScale = this.viewportScale;
        // The step is proportional to the current scale. For example, a scroll of 1 at scale 2.0
        // gives 2.2, and -1 gives 1.8, before clamping.
        this.viewportScale += scroll * 0.1f * this.viewportScale;
        this.viewportScale = Mth.m_14036_(this.viewportScale, 0.5f, 5.0f);

        // At a clamp limit the factor is 1 and the translation does not move. Example: 1.0 to 1.1
        // gives factor 1.1, and with no pan a cursor 50 px right of centre moves the translation
        // by 50 * (1 - 1.1) = -5 px.
        float zoomFactor = this.viewportScale / oldScale;
        // A map point is drawn at centre + T + s·m, so keeping the point under the cursor fixed
        // while s becomes s·f gives T' = T·f + z·(1 − f).
        float newTransX = this.viewportTranslation.f_82470_ * zoomFactor + zoomX * (1 - zoomFactor);
        float newTransY = this.viewportTranslation.f_82471_ * zoomFactor + zoomY * (1 - zoomFactor);
        this.viewportTranslation = new Vec2(newTransX, newTransY);
        saveViewportTransforms();
        return true;
    }

    /**
     * Undoes the render transform by hand: subtract the centre, subtract the pan, then divide by
     * the scale. This gives map units in the same rotated frame as the icon positions.
     */
    @Override
    public boolean onHoverTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, TooltipFlag tooltipFlag) {
        if (!this.isVisible() || !this.contains(mouseX, mouseY) || this.mapData.isEmpty())
            return false;

        float mapCenterX = this.x() + this.width() / 2.0f;
        float mapCenterY = this.y() + this.height() / 2.0f;

        float relMouseX = mouseX - mapCenterX;
        float relMouseY = mouseY - mapCenterY;
        relMouseX -= this.viewportTranslation.f_82470_;
        relMouseY -= this.viewportTranslation.f_82471_;
        relMouseX /= this.viewportScale;
        relMouseY /= this.viewportScale;

        // This is the same facing and offset as render, so the hit boxes line up with the rotated
        // icons. A vault without a world falls back to NORTH.
        Direction facing = this.vault.getOptional(Vault.WORLD)
                .map(world -> world.getOr(WorldManager.FACING, Direction.NORTH))
                .orElse(Direction.NORTH);
        float rotationOffset = 180.0f - facing.m_122435_();

        // Matches the 8-unit icon size used in render.
        float iconSize = 8.0f;
        for (VaultMapData.Room room : this.mapData.getRooms()) {
            var rotatedPos = VectorHelper.rotateDegrees(
                    new Vec2(room.getRelativeX(), room.getRelativeZ()), rotationOffset);
            float iconX = rotatedPos.f_82470_;
            float iconZ = rotatedPos.f_82471_;

            // With an icon size of 8, the box spans iconX−2.5 to iconX+9.5 and iconZ−2 to
            // iconZ+10. Only rooms are tested, and the first room in iteration order that contains
            // the cursor supplies the tooltip.
            if (relMouseX >= iconX + 1.5f - iconSize / 2 && relMouseX <= iconX + 5.5f + iconSize / 2 &&
                    relMouseY >= iconZ + 2.0f - iconSize / 2 && relMouseY <= iconZ + 6.0f + iconSize / 2) {
                boolean shiftPressed = Screen.m_96638_();
                String tooltipText = VaultMapRenderHelper.getTooltipText(room.getRoomId(), shiftPressed);
                tooltipRenderer.renderComponentTooltip(poseStack,
                        Collections.singletonList(new TextComponent(tooltipText)),
                        mouseX, mouseY, TooltipDirection.RIGHT);
                return true;
            }
        }

        return false;
    }

    /**
     * The clip container gets the same flag so its contents hide with the map.
     */
    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        // Propagate to inner clip container
        this.clipContainer.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        // Use cached visibility; inner containers are managed as part of clipContainer
        return this.visible;
    }

    /**
     * Applies the same centre, pan and scale as the render transform, then tests whether the
     * scaled icon square overlaps the element bounds, with touching edges counted. For example,
     * with x 0, width 100, no pan and scale 2 (half size 8), relX −30 puts the centre at −10 and
     * the right edge at −2, so the icon is skipped; relX −26 gives a right edge of 6, so it is
     * drawn.
     */
    private boolean shouldRenderIcon(float mapCenterX, float mapCenterY, float relX, float relZ, float iconSize) {
        float halfSize = iconSize / 2 * this.viewportScale;
        float iconCenterX = mapCenterX + this.viewportTranslation.f_82470_ + relX * this.viewportScale;
        float iconCenterY = mapCenterY + this.viewportTranslation.f_82471_ + relZ * this.viewportScale;

        float regionLeft = this.x();
        float regionRight = regionLeft + this.width();
        float regionTop = this.y();
        float regionBottom = regionTop + this.height();

        return iconCenterX + halfSize >= regionLeft &&
                iconCenterX - halfSize <= regionRight &&
                iconCenterY + halfSize >= regionTop &&
                iconCenterY - halfSize <= regionBottom;
    }

    /**
     * The pose setup below must agree with shouldRenderIcon and onHoverTooltip, which compute the
     * same centre, pan and scale by hand. Changing one without the others misaligns culling and
     * tooltips.
     */
    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (!this.isVisible())
            return;

        // The pose change made here is undone by the matching call after endClipRegion, before the
        // button is drawn.
        poseStack.m_85836_();
        renderer.beginClipRegion(this.worldSpatial);

        float mapCenterX = this.x() + this.width() / 2.0f;
        float mapCenterY = this.y() + this.height() / 2.0f;

        poseStack.m_85837_(mapCenterX, mapCenterY, 0);
        poseStack.m_85837_(this.viewportTranslation.f_82470_, this.viewportTranslation.f_82471_, 1);
        poseStack.m_85841_(this.viewportScale, this.viewportScale, 1.0f);

        // With no data, the clip region is still opened and closed, and the button is still drawn.
        if (!this.mapData.isEmpty()) {
            Direction facing = this.vault.getOptional(Vault.WORLD)
                    .map(world -> world.getOr(WorldManager.FACING, Direction.NORTH))
                    .orElse(Direction.NORTH);

            float rotationOffset = 180.0f - facing.m_122435_();
            // Read every frame, so toggling the option changes the icons at once.
            boolean useSimpleIcons = ModOptions.SIMPLE_MAP_ICONS.getValue();

            for (VaultMapData.Room room : this.mapData.getRooms()) {
                var rotatedPos = VectorHelper.rotateDegrees(
                        new Vec2(room.getRelativeX(), room.getRelativeZ()), rotationOffset);

                if (!this.shouldRenderIcon(mapCenterX, mapCenterY, rotatedPos.f_82470_, rotatedPos.f_82471_, 8.0f)) {
                    continue;
                }

                // The base icon goes at depth 0 and the status overlay at 1. If a room is both
                // completed and failed, completed wins.
                var roomTex = VaultMapRenderHelper.resolveRoomTexture(room.getRoomId(), facing, rotationOffset, useSimpleIcons);
                // The int cast truncates toward zero, so 0.5 becomes 0 but −8.5 becomes −8. Icons
                // left of or above the centre snap one unit differently from those on the other
                // side.
                renderer.render(roomTex, poseStack,
                        Spatials.positionXYZ((int) (rotatedPos.f_82470_ - 4.0f), (int) (rotatedPos.f_82471_ - 4.0f), 0).size(8, 8));

                if (room.isCompleted()) {
                    renderer.render(ScreenTextures.MAP_ROOM_COMPLETE, poseStack,
                            Spatials.positionXYZ((int) (rotatedPos.f_82470_ - 4.0f), (int) (rotatedPos.f_82471_ - 4.0f), 1).size(8, 8));
                } else if (room.isFailed()) {
                    renderer.render(ScreenTextures.MAP_ROOM_FAILED, poseStack,
                            Spatials.positionXYZ((int) (rotatedPos.f_82470_ - 4.0f), (int) (rotatedPos.f_82471_ - 4.0f), 1).size(8, 8));
                }
            }

            // Each tunnel is shifted by its id-based offset, rotated the same way as the
            // positions. Culling uses this shifted point.
            for (VaultMapData.Tunnel tunnel : this.mapData.getTunnels()) {
                var rotatedPos = VectorHelper.rotateDegrees(
                        new Vec2(tunnel.getRelativeX(), tunnel.getRelativeZ()), rotationOffset);

                Vec2 offset = VaultMapOverlay.getTunnelOffset(tunnel.getId(), facing);
                var rotatedOffset = VectorHelper.rotateDegrees(offset, rotationOffset);
                float renderX = rotatedPos.f_82470_ + rotatedOffset.f_82470_;
                float renderY = rotatedPos.f_82471_ + rotatedOffset.f_82471_;

                if (!this.shouldRenderIcon(mapCenterX, mapCenterY, renderX, renderY, 8.0f)) {
                    continue;
                }

                boolean isTunnelX = tunnel.getId().m_135815_().contains("tunnel_x");

                // An odd number of quarter turns swaps the tunnel axis
                int rotationSteps = Math.abs(Math.round(rotationOffset / 90.0f));
                if (rotationSteps % 2 == 1) {
                    isTunnelX = !isTunnelX;
                }

                // The texture follows the possibly swapped axis.
                var tunnelTex = isTunnelX ?
                        (useSimpleIcons ? ScreenTextures.SIMPLE_MAP_TUNNEL_X : ScreenTextures.MAP_TUNNEL_X) :
                        (useSimpleIcons ? ScreenTextures.SIMPLE_MAP_TUNNEL_Z : ScreenTextures.MAP_TUNNEL_Z);

                // The extra 1-unit y shift checks the id again rather than the swapped flag, so it
                // applies to tunnel_x ids at any rotation.
                renderer.render(tunnelTex, poseStack,
                        Spatials.positionXYZ((int) (renderX - 4.0f), (int) (renderY - 4.0f) + (tunnel.getId().m_135815_().contains("tunnel_x") ? 1 : 0), 1).size(8, 8));
            }
        }

        renderer.endClipRegion();

        poseStack.m_85849_();

        // The button is drawn after the map pose is restored and outside the clip, so it is not
        // panned or scaled. It is repositioned every frame 20 units from the right and 17 from the
        // bottom, and onMouseClicked reads that position.
        if (this.centerButton != null) {
            poseStack.m_85836_();
            poseStack.m_85837_(0.0D, 1.0D, 2.0D);
            this.centerButton.f_93620_ = this.x() + this.width() - 20;
            this.centerButton.f_93621_ = this.y() + this.height() - 17;
            this.centerButton.m_6305_(poseStack, mouseX, mouseY, partialTick);
            poseStack.m_85849_();
        }
    }

    /**
     * Draws a 16×16 region at texture coordinates (192,0) of ScreenTextures.UI_RESOURCE, one pixel
     * right of the button's x, in place of the default button look.
     */
    public static class CenterButton extends Button {
        public CenterButton(int pX, int pY, int pWidth, int pHeight, Component pMessage, Button.OnPress pOnPress) {
            super(pX, pY, pWidth, pHeight, pMessage, pOnPress, Button.f_93716_);
        }

        @Override
        protected void m_7906_(@Nonnull PoseStack poseStack, @Nonnull Minecraft pMinecraft, int pX, int pY) {
            RenderSystem.m_157456_(0, ScreenTextures.UI_RESOURCE);
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
            m_93228_(poseStack, this.f_93620_ + 1, this.f_93621_, 192, 0, 16, 16);
        }
    }
}
