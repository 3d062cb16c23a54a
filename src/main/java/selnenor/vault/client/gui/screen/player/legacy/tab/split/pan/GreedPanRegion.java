/*
 * Builds and draws a pannable, zoomable map of greed nodes from the loaded config. update() lays
 * the nodes out in rings around the root, or takes their positions from GUI styles. It then
 * creates one widget per node and one arrow connector per parent link, and restores the viewport.
 * The viewport is a translation plus a scale, kept in static maps keyed by runtime class so it
 * outlives one instance. Rendering applies midpoint, scale, then translation, and the press
 * handler inverts the same transform to hit-test nodes. Presses on nodes drive the selection shown
 * in the dialog, presses elsewhere start a drag, and wheel input zooms.
 */
package selnenor.vault.client.gui.screen.player.legacy.tab.split.pan;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.player.GreedElementContainerScreen;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.dialog.GreedDialog;
import selnenor.vault.client.gui.screen.player.legacy.widget.GreedNodeWidget;
import selnenor.vault.client.gui.screen.player.legacy.widget.connect.ConnectorWidget;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.greed.GreedNode;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.MiscUtils;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.phys.Vec2;

public class GreedPanRegion extends Screen {
    protected final GreedElementContainerScreen parentScreen;
    protected final GreedDialog dialog;
    /**
     * Widgets keyed by node id; update() refills it, and the press handler and getCenter() read
     * it.
     */
    protected final Map<String, GreedNodeWidget> nodeWidgets = new HashMap<>();
    /**
     * One connector per parent-child pair where both widgets exist, drawn before the nodes.
     */
    protected final List<ConnectorWidget> connectors = new LinkedList<>();

    /**
     * Widget currently highlighted, kept so it can be deselected before another one is selected.
     */
    protected GreedNodeWidget selectedWidget;

    /**
     * Static, so every instance of the same runtime class shares one saved translation and scale,
     * while subclasses get their own entries.
     */
    protected static Map<Class<?>, Vec2> persistedTranslations = new HashMap<>();
    protected static Map<Class<?>, Float> persistedScales = new HashMap<>();
    /**
     * World offset applied after scaling: a world point p is drawn at midpoint + scale * (p +
     * translation).
     */
    protected Vec2 viewportTranslation;
    protected float viewportScale;

    protected boolean dragging;
    /**
     * Last pointer position seen while dragging, in screen pixels; each move is measured from it.
     */
    protected Vec2 grabbedPos;

    public GreedPanRegion(GreedElementContainerScreen parentScreen, GreedDialog dialog) {
        super(new TextComponent("Greed Tab"));
        this.parentScreen = parentScreen;
        this.dialog = dialog;
        this.dragging = false;
        this.grabbedPos = new Vec2(0, 0);
        // update() runs here so widgets and the viewport exist before the first render or input.
        this.update();
    }

    public Rectangle getBounds() {
        // The region sits 30 px from the left and 60 px from the top; e.g. f_96543_ 400 and
        // f_96544_ 300 give width (int)(400*0.55)-30 = 190 and height 300-90 = 210.
        return new Rectangle(30, 60, (int)((float)this.parentScreen.f_96543_ * 0.55F) - 30, this.parentScreen.f_96544_ - 30 - 60);
    }

    public void update() {
        // Both collections are rebuilt from scratch, so widgets from an earlier config do not
        // linger.
        this.nodeWidgets.clear();
        this.connectors.clear();

        if (ModConfigs.GREED_NODES == null) {
            // With no nodes the widget map is empty, so forcing a recentre resets the saved
            // translation to (0, 0) and the scale to 0.5.
            this.loadViewportTransforms(true);
            return;
        }

        Map<String, GreedNode> nodes = ModConfigs.GREED_NODES.getNodes();
        if (nodes.isEmpty()) {
            this.loadViewportTransforms(true);
            return;
        }

        // Get GUI styles for position overrides
        HashMap<String, SkillStyle> guiStyles = ModConfigs.GREED_GUI != null ? ModConfigs.GREED_GUI.getStyles() : null;

        // Get spacing from config or use default
        float layoutSpacing = 80F;
        // Spacing is the world distance per ring; it stays 80 unless the auto-layout config
        // supplies a value.
        if (ModConfigs.GREED_TREE != null && ModConfigs.GREED_TREE.getAutoLayout() != null) {
            layoutSpacing = ModConfigs.GREED_TREE.getAutoLayout().getSpacing();
        }

        // Calculate depth for each node (distance from root)
        Map<String, Integer> depthMap = calculateDepths(nodes);

        // Build children map
        Map<String, List<String>> childrenMap = new HashMap<>();
        String rootId = null;
        // A node with several parents is added to each parent's list, so the layout below places
        // it once per parent and the position written last is kept.
        for (Map.Entry<String, GreedNode> entry : nodes.entrySet()) {
            if (entry.getValue().isRoot()) {
                rootId = entry.getKey();
            } else {
                for (String parentId : entry.getValue().getParentIds()) {
                    childrenMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(entry.getKey());
                }
            }
        }

        // Sort children by tier for consistent ordering
        for (List<String> children : childrenMap.values()) {
            // Sorting fixes the order of sectors around each parent; ids with no node sort as tier
            // 0.
            children.sort(Comparator.comparingInt(id -> {
                GreedNode n = nodes.get(id);
                return n != null ? n.getTier() : 0;
            }));
        }

        // Calculate positions starting from root at center
        Map<String, float[]> positions = new HashMap<>(); // [x, y]
        if (rootId != null) {
            // Root node at center
            positions.put(rootId, new float[]{0, 0});
            
            // Recursively layout children in sectors
            layoutSubtree(rootId, 0, 2 * Math.PI, depthMap, nodes, childrenMap, layoutSpacing, positions);
        }

        // Create widgets with calculated or overridden positions
        for (Map.Entry<String, GreedNode> entry : nodes.entrySet()) {
            String nodeId = entry.getKey();
            GreedNode node = entry.getValue();

            // Check for GUI style override
            SkillStyle style = guiStyles != null ? guiStyles.get(nodeId) : null;

            float x, y;
            // If GUI style has position override, use it
            if (style != null) {
                // A style entry replaces the computed position completely, even for nodes the
                // layout placed.
                x = style.x;
                y = style.y;
            } else {
                // Use calculated tree position
                float[] pos = positions.getOrDefault(nodeId, new float[]{0, 0});
                x = pos[0];
                y = pos[1];
            }

            boolean isUnlocked = ClientGreedTreeData.isNodeUnlocked(nodeId);
            boolean isAvailable = isNodeAvailable(nodeId, node, nodes);

            // Coordinates are truncated to int, so 69.28 becomes 69.
            GreedNodeWidget widget = new GreedNodeWidget(node, nodeId, (int)x, (int)y,
                    isUnlocked, isAvailable, style);

            this.nodeWidgets.put(nodeId, widget);
        }

        // Create connections between nodes with arrows pointing from parent to child
        for (Map.Entry<String, GreedNode> entry : nodes.entrySet()) {
            String nodeId = entry.getKey();
            GreedNode node = entry.getValue();

            // Connectors run from parent to child; links naming an id with no widget are skipped.
            for (String parentId : node.getParentIds()) {
                GreedNodeWidget source = this.nodeWidgets.get(parentId);
                GreedNodeWidget target = this.nodeWidgets.get(nodeId);
                if (source != null && target != null) {
                    ConnectorWidget connector = new ConnectorWidget(source, target, ConnectorWidget.ConnectorType.ARROW);
                    this.connectors.add(connector);
                }
            }
        }

        // Passing false keeps a viewport already saved for this class, so rebuilding does not undo
        // the user's pan and zoom.
        this.loadViewportTransforms(false);
    }

    /**
     * Recursively layout a subtree in the given angular sector
     */
    private void layoutSubtree(String nodeId, double sectorStart, double sectorEnd,
            Map<String, Integer> depthMap, Map<String, GreedNode> nodes,
            Map<String, List<String>> childrenMap, float spacing,
            Map<String, float[]> positions) {

        // Leaves end the recursion; each call places only the direct children of nodeId and then
        // recurses into each child's slice.
        List<String> children = childrenMap.get(nodeId);
        if (children == null || children.isEmpty()) {
            return;
        }

        // Split the sector evenly among the children
        double sectorSize = sectorEnd - sectorStart;
        // Each child gets an equal slice whatever the size of its subtree; e.g. three children of
        // the root get 2π/3 each.
        double childSectorSize = sectorSize / children.size();

        for (int i = 0; i < children.size(); i++) {
            String childId = children.get(i);
            GreedNode childNode = nodes.get(childId);

            // Center of this child's sector
            double childSectorStart = sectorStart + i * childSectorSize;
            // Child i sits in the middle of its slice: the first of three root children gets angle
            // π/3.
            double childAngle = childSectorStart + childSectorSize * 0.5;

            // Radius is the larger of depth from root and tier
            int depth = depthMap.getOrDefault(childId, 1);
            int tier = childNode != null ? childNode.getTier() : 0;
            // Radius uses the larger of depth and tier, so a high tier pushes a node past its
            // ring; depth 1, tier 0 and spacing 80 give radius 80 and, at π/3, position (40,
            // 69.28).
            float radius = Math.max(depth, tier) * spacing;

            // Calculate position
            float x = (float)(Math.cos(childAngle) * radius);
            float y = (float)(Math.sin(childAngle) * radius);

            positions.put(childId, new float[]{x, y});

            // Recursively layout this child's subtree
            layoutSubtree(childId, childSectorStart, childSectorStart + childSectorSize,
                    depthMap, nodes, childrenMap, spacing, positions);
        }
    }

    /**
     * Fills a memo of depths for every node id; calculateDepthRecursive reuses earlier entries, so
     * shared ancestors are computed once.
     */
    private Map<String, Integer> calculateDepths(Map<String, GreedNode> nodes) {
        Map<String, Integer> depths = new HashMap<>();

        // Calculate depth for each node by traversing up to root
        for (String nodeId : nodes.keySet()) {
            calculateDepthRecursive(nodeId, nodes, depths);
        }

        return depths;
    }

    private int calculateDepthRecursive(String nodeId, Map<String, GreedNode> nodes, Map<String, Integer> depths) {
        if (depths.containsKey(nodeId)) {
            return depths.get(nodeId);
        }

        GreedNode node = nodes.get(nodeId);
        // Unknown ids and roots count as depth 0 and end the recursion.
        if (node == null || node.isRoot()) {
            depths.put(nodeId, 0);
            return 0;
        }

        int minParentDepth = Integer.MAX_VALUE;
        for (String parentId : node.getParentIds()) {
            int parentDepth = calculateDepthRecursive(parentId, nodes, depths);
            minParentDepth = Math.min(minParentDepth, parentDepth);
        }

        // Depth is the shortest route to a root: parents at depths 0 and 2 give depth 1, and a
        // non-root node with no parents stays at 0.
        int depth = (minParentDepth == Integer.MAX_VALUE) ? 0 : minParentDepth + 1;
        depths.put(nodeId, depth);
        return depth;
    }

    /**
     * Marks nodes that can be unlocked next: still locked, and either a root or having at least
     * one unlocked parent.
     */
    private boolean isNodeAvailable(String nodeId, GreedNode node, Map<String, GreedNode> allNodes) {
        // Available if not already unlocked and at least one parent is unlocked
        // (or is root with no parents)
        if (ClientGreedTreeData.isNodeUnlocked(nodeId)) {
            return false; // Already unlocked, not "available"
        }

        if (node.isRoot()) {
            return true; // Root is always available if not unlocked
        }

        // Check if at least one parent is unlocked
        for (String parentId : node.getParentIds()) {
            if (ClientGreedTreeData.isNodeUnlocked(parentId)) {
                return true;
            }
        }

        return false;
    }

    protected void loadViewportTransforms(boolean forceCenter) {
        Class<?> aClass = this.getClass();

        // A fresh entry is made the first time a class is seen or when a recentre is forced;
        // otherwise the saved values are reused.
        if(forceCenter || !persistedTranslations.containsKey(aClass)) {
            persistedTranslations.put(aClass, this.getCenter());
            // 0.5 lies inside the clamp range of 0.25 to 2, so it is stored unchanged.
            persistedScales.put(aClass, this.clampViewportScale(0.5F));
        }

        this.viewportTranslation = persistedTranslations.get(aClass);
        this.viewportScale = persistedScales.get(aClass);
    }

    /**
     * Stores the current viewport under this runtime class so the next load for the same class
     * restores it.
     */
    protected void saveViewportTransforms() {
        persistedTranslations.put(this.getClass(), this.viewportTranslation);
        persistedScales.put(this.getClass(), this.viewportScale);
    }

    /**
     * Returns the negated world point that should appear at the region midpoint, because rendering
     * adds the translation to world coordinates.
     */
    protected Vec2 getCenter() {
        if (this.nodeWidgets.isEmpty()) {
            return new Vec2(0, 0);
        }
        
        // Check if config specifies a centerNodeId
        String centerNodeId = ModConfigs.GREED_TREE != null ? ModConfigs.GREED_TREE.getCenterNodeId() : null;
        if (centerNodeId != null) {
            GreedNodeWidget centerWidget = this.nodeWidgets.get(centerNodeId);
            if (centerWidget != null) {
                // The configured node is centred on the middle of its widget, using half of
                // m_5711_() and half of m_93694_().
                float centerX = centerWidget.f_93620_ + centerWidget.m_5711_() / 2.0F;
                float centerY = centerWidget.f_93621_ + centerWidget.m_93694_() / 2.0F;
                return new Vec2(-centerX, -centerY);
            }
        }
        
        // Otherwise centre on the middle of the box spanned by the widgets' f_93620_/f_93621_
        // values; e.g. x from -80 to 160 gives a translation x of -40.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (GreedNodeWidget widget : this.nodeWidgets.values()) {
            if(widget.f_93620_ < minX) {
                minX = widget.f_93620_;
            }

            if(widget.f_93620_ > maxX) {
                maxX = widget.f_93620_;
            }

            if(widget.f_93621_ < minY) {
                minY = widget.f_93621_;
            }

            if(widget.f_93621_ > maxY) {
                maxY = widget.f_93621_;
            }
        }

        return new Vec2((minX + maxX) / -2F, (minY + maxY) / -2F);
    }

    protected float clampViewportScale(float scale) {
        // Keeps zoom within 0.25 to 2.0; e.g. 2.05 becomes 2.0 and 0.2 becomes 0.25.
        return Math.max(0.25F, Math.min(2.0F, scale));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // With greed tier 0 and no unlocked nodes, the press is not handled.
        if (ClientGreedTreeData.getGreedTier() == 0 && ClientGreedTreeData.getUnlockedNodes().isEmpty()) {
            return false;
        }

        // Only button 0 inside the region is handled.
        if (!this.getBounds().contains(mouseX, mouseY) || button != 0) {
            return false;
        }

        Point2D.Float midpoint = MiscUtils.getMidpoint(this.getBounds());
        // Inverts the render transform: subtract the midpoint, divide by the scale, subtract the
        // translation; e.g. 10 px right of the midpoint at scale 0.5 with translation x -40 gives
        // world x 60.
        int containerMouseX = (int)((mouseX - (double)midpoint.x) / (double)this.viewportScale - (double)this.viewportTranslation.f_82470_);
        int containerMouseY = (int)((mouseY - (double)midpoint.y) / (double)this.viewportScale - (double)this.viewportTranslation.f_82471_);

        // Widgets are tested in map iteration order, and the first hit wins.
        for (Map.Entry<String, GreedNodeWidget> entry : this.nodeWidgets.entrySet()) {
            GreedNodeWidget widget = entry.getValue();
            GreedNode clickedNode = ModConfigs.GREED_NODES != null
                    ? ModConfigs.GREED_NODES.getNodes().get(entry.getKey()) : null;

            if (widget.m_5953_(containerMouseX, containerMouseY)) {
                // Root nodes can't be selected
                if (clickedNode != null && clickedNode.isRoot()) {
                    // A press on a root clears both the highlighted widget and the dialog's node,
                    // and the press still counts as handled.
                    if (this.selectedWidget != null) {
                        this.selectedWidget.deselect();
                    }
                    this.selectedWidget = null;
                    this.dialog.setSelectedNode(null);
                    return true;
                }

                // The old widget is deselected first so only one is highlighted at a time.
                if (this.selectedWidget != null) {
                    this.selectedWidget.deselect();
                }
                this.selectedWidget = widget;
                this.selectedWidget.select();

                this.dialog.setSelectedNode(entry.getKey());
                return true;
            }
        }

        // A press on empty space starts a pan anchored at the pointer.
        this.grabbedPos = new Vec2((float)mouseX, (float)mouseY);
        this.dragging = true;
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any release ends a pan and saves the viewport, whether or not the pointer is inside the
        // region.
        this.dragging = false;
        this.saveViewportTransforms();
        return false;
    }

    public void m_94757_(double mouseX, double mouseY) {
        if (this.dragging) {
            Vec2 currentPos = new Vec2((float)mouseX, (float)mouseY);

            // Divide by scale to maintain 1:1 mouse-to-world movement
            // This converts screen-space mouse movement to world-space translation
            float dx = (currentPos.f_82470_ - this.grabbedPos.f_82470_) / this.viewportScale;
            float dy = (currentPos.f_82471_ - this.grabbedPos.f_82471_) / this.viewportScale;

            this.viewportTranslation = new Vec2(this.viewportTranslation.f_82470_ + dx,
                    this.viewportTranslation.f_82471_ + dy);

            // Re-anchoring after each move makes every delta incremental rather than measured from
            // the press point.
            this.grabbedPos = currentPos;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.getBounds().contains(mouseX, mouseY)) {
            // Each wheel unit changes the scale by 0.1; because the translation is unchanged, zoom
            // pivots on the region midpoint.
            float newScale = this.viewportScale + (float)delta * 0.1F;
            this.viewportScale = this.clampViewportScale(newScale);
            this.saveViewportTransforms();
            return true;
        }
        return false;
    }

    public List<Runnable> render(PoseStack renderStack, Rectangle containerBounds, int mouseX, int mouseY, float pTicks) {
        List<Runnable> postRender = new ArrayList<>();

        // At tier 0 the tree is not drawn, only the background and an unclipped locked message,
        // and no post-render tasks are returned.
        if (ClientGreedTreeData.getGreedTier() == 0) {
            this.renderBackground(renderStack, containerBounds);
            this.renderLockedOverlay(renderStack, containerBounds);
            return postRender;
        }

        // Drawing is clipped to the region by UIHelper; widgets append deferred tasks to
        // postRender, which is returned to the caller.
        UIHelper.renderOverflowHidden(renderStack,
                (ms) -> this.renderBackground(ms, containerBounds),
                (ms) -> this.renderForeground(ms, containerBounds, mouseX, mouseY, pTicks, postRender));
        return postRender;
    }

    protected void renderBackground(PoseStack matrixStack, Rectangle containerBounds) {
        // Binds the black background texture to slot 0 and draws one quad over the container,
        // using the full texture.
        RenderSystem.m_157456_(0, ScreenTextures.BLACK_BACKGROUND);
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, (buf) -> {
            ScreenDrawHelper.rect(buf, matrixStack, (float)containerBounds.x, (float)containerBounds.y, 0.0F,
                    (float)containerBounds.width, (float)containerBounds.height).tex(0.0F, 0.0F, 1.0F, 1.0F).draw();
        });
    }

    protected void renderLockedOverlay(PoseStack renderStack, Rectangle containerBounds) {
        // Pushed so both translations are undone by the pop at the end.
        renderStack.m_85836_();
        renderStack.m_85837_((double)containerBounds.x, (double)containerBounds.y, 0.0D);
        m_93172_(renderStack, 0, 0, containerBounds.width, containerBounds.height, -1442840576);
        // The second translation moves to the container's centre, where the message is wrapped to
        // half the container width.
        renderStack.m_85837_((double)((float)containerBounds.width / 2.0F), (double)((float)containerBounds.height / 2.0F), 0.0D);
        UIHelper.renderCenteredWrappedCenterAlignText(renderStack,
                (new TextComponent("Take the Greed Trials to unlock Greed Nodes!")).m_130948_(
                        Style.f_131099_.m_131140_(ChatFormatting.WHITE)), containerBounds.width / 2, 0);
        renderStack.m_85849_();
    }

    protected void renderForeground(PoseStack renderStack, Rectangle containerBounds, int mouseX, int mouseY, float pTicks, List<Runnable> postRender) {
        RenderSystem.m_69478_();

        // This is the same transform the press handler inverts: translate to the midpoint, scale,
        // then translate by viewportTranslation.
        Point2D.Float midpoint = MiscUtils.getMidpoint(this.getBounds());
        renderStack.m_85836_();
        renderStack.m_85837_((double)midpoint.x, (double)midpoint.y, 0.0D);
        renderStack.m_85841_(this.viewportScale, this.viewportScale, 1.0F);
        renderStack.m_85837_((double)this.viewportTranslation.f_82470_, (double)this.viewportTranslation.f_82471_, 0.0D);

        // The pointer in world coordinates is passed to the widgets alongside the screen position.
        int containerMouseX = (int)(((double)mouseX - (double)midpoint.x) / (double)this.viewportScale - (double)this.viewportTranslation.f_82470_);
        int containerMouseY = (int)(((double)mouseY - (double)midpoint.y) / (double)this.viewportScale - (double)this.viewportTranslation.f_82471_);

        // Connectors are drawn first, so the node widgets cover the line ends.
        for (ConnectorWidget connector : this.connectors) {
            connector.renderConnection(renderStack);
        }

        for (GreedNodeWidget widget : this.nodeWidgets.values()) {
            widget.renderWidget(renderStack, containerBounds, mouseX, mouseY, containerMouseX, containerMouseY, pTicks, postRender);
        }

        renderStack.m_85849_();
    }
}
