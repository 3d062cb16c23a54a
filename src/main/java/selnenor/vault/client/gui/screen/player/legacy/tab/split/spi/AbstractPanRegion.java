package selnenor.vault.client.gui.screen.player.legacy.tab.split.spi;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.player.SkillTreePreview;
import selnenor.vault.util.MiscUtils;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;

/**
 * A pannable, zoomable view of a skill tree. Tree (content) coordinates map to the screen as
 * {@code midpoint + scale * (content + translation)}, where the midpoint is the middle of the
 * view's bounds. Dragging with the left button pans, the wheel zooms around the midpoint. Pan and
 * zoom are remembered per persistence key (by default the region's class), so a rebuilt view
 * resumes where the last one stopped.
 *
 * <p>A region shown inside another panel gets fixed bounds ({@link #setFixedBounds}); otherwise
 * it takes the left part of its parent screen. A region may show a {@link SkillTreePreview}'s
 * content instead of the player's own choices, and may draw through a modern panel's canvas
 * ({@link #useModern}).
 */
public abstract class AbstractPanRegion<S extends Screen> extends Screen {
    protected static final Map<String, Vec2> persistedTranslations = new HashMap<>();
    protected static final Map<String, Float> persistedScales = new HashMap<>();
    protected static final float MIN_SCALE = 0.25F;
    protected static final float MAX_SCALE = 2.0F;
    protected static final float DEFAULT_SCALE = 1.0F;

    protected final S parentScreen;
    protected Vec2 viewportTranslation = Vec2.f_82462_;
    protected float viewportScale = DEFAULT_SCALE;
    protected boolean dragging;
    protected Vec2 grabbedPos = Vec2.f_82462_;
    @Nullable
    protected Rectangle fixedBounds;
    @Nullable
    protected String persistenceKey;
    @Nullable
    protected SkillTreePreview preview;
    @Nullable
    protected AbstractDialog<?> modernHost;

    protected AbstractPanRegion(S parentScreen, Component title) {
        super(title);
        this.parentScreen = parentScreen;
    }

    // === [Setup] ===

    public void setFixedBounds(@Nullable Rectangle bounds) {
        this.fixedBounds = bounds == null ? null : new Rectangle(bounds);
    }

    /** Keeps this view's pan and zoom under its own key, apart from other views of the same kind. */
    public void setPersistenceKey(String persistenceKey) {
        this.persistenceKey = persistenceKey;
        this.loadViewportTransforms(false);
    }

    public void setPreview(@Nullable SkillTreePreview preview) {
        this.preview = preview;
    }

    /** Draws the nodes through the given panel's canvas, and takes clicks through its input. */
    public void useModern(AbstractDialog<?> host) {
        this.modernHost = host;
    }

    protected boolean isModern() {
        return this.modernHost != null;
    }

    protected String viewportKey() {
        return this.persistenceKey != null ? this.persistenceKey : this.getClass().getName();
    }

    public Rectangle getBounds() {
        if (this.fixedBounds != null) {
            return new Rectangle(this.fixedBounds);
        }
        // The left 55% of the parent, inside fixed 30/60 margins.
        return new Rectangle(30, 60, (int) (this.parentScreen.f_96543_ * 0.55F) - 30, this.parentScreen.f_96544_ - 30 - 60);
    }

    /** Rebuilds the nodes from the tree as it is now. */
    public abstract void update();

    // === [Viewport] ===

    public float getViewportScale() {
        return this.viewportScale;
    }

    public Vec2 getViewportTranslation() {
        return this.viewportTranslation;
    }

    protected float clampViewportScale(float scale) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    /** The translation that puts the middle of the nodes at the view's midpoint. */
    protected Vec2 getCenter() {
        List<Vec2> centers = this.getNodeCenters();
        if (centers.isEmpty()) {
            return Vec2.f_82462_;
        }
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (Vec2 center : centers) {
            minX = Math.min(minX, center.f_82470_);
            maxX = Math.max(maxX, center.f_82470_);
            minY = Math.min(minY, center.f_82471_);
            maxY = Math.max(maxY, center.f_82471_);
        }
        return new Vec2((minX + maxX) / -2.0F, (minY + maxY) / -2.0F);
    }

    protected void loadViewportTransforms(boolean forceCenter) {
        String key = this.viewportKey();
        if (forceCenter || !persistedTranslations.containsKey(key)) {
            persistedTranslations.put(key, this.getCenter());
            persistedScales.put(key, this.clampViewportScale(DEFAULT_SCALE));
        }
        this.viewportTranslation = persistedTranslations.get(key);
        this.viewportScale = persistedScales.getOrDefault(key, DEFAULT_SCALE);
    }

    protected void saveViewportTransforms() {
        String key = this.viewportKey();
        persistedTranslations.put(key, this.viewportTranslation);
        persistedScales.put(key, this.viewportScale);
    }

    /** Recentres the nodes at the default zoom. */
    public void centerView() {
        this.loadViewportTransforms(true);
    }

    public Vec2 contentToScreen(float x, float y) {
        Point2D.Float midpoint = MiscUtils.getMidpoint(this.getBounds());
        return new Vec2(midpoint.x + this.viewportScale * (x + this.viewportTranslation.f_82470_),
                midpoint.y + this.viewportScale * (y + this.viewportTranslation.f_82471_));
    }

    public Vec2 screenToContent(double x, double y) {
        Point2D.Float midpoint = MiscUtils.getMidpoint(this.getBounds());
        return new Vec2((float) ((x - midpoint.x) / this.viewportScale - this.viewportTranslation.f_82470_),
                (float) ((y - midpoint.y) / this.viewportScale - this.viewportTranslation.f_82471_));
    }

    // === [Nodes] ===

    /** The centre of the node with the id, in tree coordinates, if the view shows it. */
    public abstract Optional<Vec2> getNodeCenter(String nodeId);

    /** Half the width of the node with the id, in tree coordinates; 0 when it is not shown. */
    public abstract float getNodeHalfSize(String nodeId);

    /** Every shown node's centre, in tree coordinates. */
    protected abstract List<Vec2> getNodeCenters();

    /** Whether the view has choices unfolded that a cancel would fold. */
    public boolean hasExpandedChoices() {
        return false;
    }

    /** Ends a pan in progress. */
    public void cancelInteraction() {
        this.dragging = false;
    }

    /**
     * A click at a point of the tree. Returns true when a node took it; otherwise the click starts
     * a pan.
     */
    protected abstract boolean onContentClicked(double contentX, double contentY, int button);

    // === [Rendering] ===

    /**
     * Draws the view into the given bounds and returns what must be drawn after it (tooltips),
     * for the caller to run once everything else is drawn.
     */
    public List<Runnable> renderTab(Rectangle containerBounds, PoseStack renderStack, int mouseX, int mouseY, float pTicks) {
        List<Runnable> postRender = new ArrayList<>();
        if (this.isModern()) {
            this.renderModern(containerBounds, mouseX, mouseY, pTicks);
            return postRender;
        }
        UIHelper.renderOverflowHidden(renderStack,
                stack -> this.renderBackground(stack, containerBounds),
                stack -> this.renderForeground(stack, containerBounds, mouseX, mouseY, pTicks, postRender));
        return postRender;
    }

    protected void renderBackground(PoseStack matrixStack, Rectangle containerBounds) {
        RenderSystem.m_157456_(0, ScreenTextures.BLACK_BACKGROUND);
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buf ->
                ScreenDrawHelper.rect(buf, matrixStack, (float) containerBounds.x, (float) containerBounds.y, 0.0F,
                        (float) containerBounds.width, (float) containerBounds.height).tex(0.0F, 0.0F, 1.0F, 1.0F).draw());
    }

    private void renderForeground(PoseStack renderStack, Rectangle containerBounds, int mouseX, int mouseY, float pTicks, List<Runnable> postRender) {
        RenderSystem.m_69478_();
        this.renderTabForeground(renderStack, containerBounds, mouseX, mouseY, pTicks, postRender);
    }

    /**
     * Draws the nodes. Implementations apply the viewport ({@link #applyViewport}) and give nodes
     * the mouse in tree coordinates.
     */
    public abstract void renderTabForeground(PoseStack renderStack, Rectangle containerBounds, int mouseX, int mouseY, float pTicks, List<Runnable> postContainerRender);

    /** Draws the nodes through the modern panel's canvas, in screen coordinates. */
    protected abstract void renderModern(Rectangle containerBounds, int mouseX, int mouseY, float pTicks);

    /** Pushes the viewport transform; pop it with {@code m_85849_} when done. */
    protected void applyViewport(PoseStack renderStack) {
        Point2D.Float midpoint = MiscUtils.getMidpoint(this.getBounds());
        renderStack.m_85836_();
        renderStack.m_85837_(midpoint.x, midpoint.y, 0.0);
        renderStack.m_85841_(this.viewportScale, this.viewportScale, 1.0F);
        renderStack.m_85837_(this.viewportTranslation.f_82470_, this.viewportTranslation.f_82471_, 0.0);
    }

    // === [Input] ===

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!this.getBounds().contains(mouseX, mouseY)) {
            return false;
        }
        if (this.isModern() && this.modernHost.getInput().mousePressed(mouseX, mouseY, button)) {
            return true;
        }
        Vec2 content = this.screenToContent(mouseX, mouseY);
        if (!this.isModern() && this.onContentClicked(content.f_82470_, content.f_82471_, button)) {
            return true;
        }
        if (button == 0) {
            this.grabbedPos = new Vec2((float) mouseX, (float) mouseY);
            this.dragging = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        boolean handled = this.isModern() && this.modernHost.getInput().mouseReleased(mouseX, mouseY, button);
        if (this.dragging) {
            this.dragging = false;
            this.saveViewportTransforms();
        }
        return handled;
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        if (this.dragging) {
            Vec2 current = new Vec2((float) mouseX, (float) mouseY);
            // Divided by the zoom, so the tree follows the mouse one to one.
            float dx = (current.f_82470_ - this.grabbedPos.f_82470_) / this.viewportScale;
            float dy = (current.f_82471_ - this.grabbedPos.f_82471_) / this.viewportScale;
            this.viewportTranslation = new Vec2(this.viewportTranslation.f_82470_ + dx, this.viewportTranslation.f_82471_ + dy);
            this.grabbedPos = current;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!this.getBounds().contains(mouseX, mouseY)) {
            return false;
        }
        this.viewportScale = this.clampViewportScale(this.viewportScale + (float) delta * 0.1F);
        this.saveViewportTransforms();
        return true;
    }

    @Override
    public void m_7861_() {
        this.cancelInteraction();
        this.saveViewportTransforms();
    }
}
