/*
 * Keeps three lists built from one skill tree: skill widgets keyed by id in style order, group
 * boxes, and requirement arrows. It draws them either in the legacy style through
 * renderTabForeground or on the modern canvas through renderModern. buildWidgets refills the lists
 * from a subclass's getStyles and initSkillWidget, adds an arrow for each gate dependency that has
 * its own widget, and carries the picked skill across the rebuild by id. Clicks from either style
 * end in pick, which goes to the preview when one is set and otherwise moves the selection and
 * feeds the side panel.
 */
package selnenor.vault.client.gui.screen.player.legacy.tab.split.pan;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.ITextureAtlas;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.dialog.SkillDialog;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.spi.AbstractPanRegion;
import selnenor.vault.client.gui.screen.player.legacy.widget.SkillWidget;
import selnenor.vault.client.gui.screen.player.legacy.widget.TalentGroupWidget;
import selnenor.vault.client.gui.screen.player.legacy.widget.connect.ConnectorWidget;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.tree.SkillTree;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.phys.Vec2;

/**
 * A pan region whose nodes are the skills of one tree, placed by the tree's GUI styles, joined by
 * arrows from each skill's requirements, and boxed by group. Clicking a skill picks it: a preview
 * is told about the click, otherwise the side panel shows the skill.
 */
public abstract class SkillPanRegion<T extends SkillTree, S extends Screen, W extends SkillWidget<T>> extends AbstractPanRegion<S> {
    private static final int SELECTED_OUTLINE_RGB = 0xFFE637;

    /**
     * Insertion order follows getStyles and sets both the draw order and which overlapping widget
     * wins a click.
     */
    protected final Map<String, W> skillWidgets = new LinkedHashMap<>();
    protected final List<TalentGroupWidget> groupWidgets = new ArrayList<>();
    protected final List<ConnectorWidget> skillConnectors = new ArrayList<>();
    @Nullable
    protected final SkillDialog<T, S> dialog;
    @Nullable
    protected W selectedWidget;

    protected SkillPanRegion(S parentScreen, Component title, @Nullable SkillDialog<T, S> dialog) {
        super(parentScreen, title);
        this.dialog = dialog;
    }

    /** The skill styles by skill id; every key is tried as a skill of the tree. */
    protected abstract HashMap<String, SkillStyle> getStyles();

    /** Adds the widget (and any group box) for one styled skill, if the tree has it. */
    protected abstract void initSkillWidget(T skillTree, String skillName, SkillStyle style, Map<String, W> widgets, List<TalentGroupWidget> groups);

    /**
     * Rebuilds every widget from the tree, then the arrows from each skill's requirements, and
     * restores the pick and the viewport.
     */
    protected void buildWidgets(T skillTree) {
        // The id is read before the maps are cleared, because the rebuild drops the old widget
        // object.
        String selectedId = this.selectedWidget == null ? null : this.selectedWidget.getSkill().getId();
        this.skillWidgets.clear();
        this.groupWidgets.clear();
        this.skillConnectors.clear();
        this.selectedWidget = null;
        // getStyles runs once, before any widget is made, so a subclass may refresh its own state
        // there for initSkillWidget to use.
        this.getStyles().forEach((skillName, style) -> this.initSkillWidget(skillTree, skillName, style, this.skillWidgets, this.groupWidgets));

        for (Map.Entry<String, W> entry : this.skillWidgets.entrySet()) {
            // Arrows run from each dependency to the skill that needs it; a dependency without its
            // own widget draws no arrow.
            for (String dependency : ModConfigs.SKILL_GATES.getGates().getDependencySkills(entry.getKey())) {
                W source = this.skillWidgets.get(dependency);
                if (source != null) {
                    this.skillConnectors.add(new ConnectorWidget(source, entry.getValue(), ConnectorWidget.ConnectorType.ARROW));
                }
            }
        }

        // Each rebuilt widget gets the region's current preview, which may be null.
        this.skillWidgets.values().forEach(widget -> widget.setPreview(this.preview));
        // If the picked skill is no longer in the tree, the selection stays empty and the side
        // panel is not told here.
        if (selectedId != null && this.skillWidgets.containsKey(selectedId)) {
            this.selectedWidget = this.skillWidgets.get(selectedId);
            this.selectedWidget.select();
        }
        this.loadViewportTransforms(false);
    }

    @Override
    public Optional<Vec2> getNodeCenter(String nodeId) {
        W widget = this.skillWidgets.get(nodeId);
        // The widget's stored position is its centre; an unknown id gives an empty result.
        return widget == null ? Optional.empty() : Optional.of(new Vec2(widget.f_93620_, widget.f_93621_));
    }

    @Override
    public float getNodeHalfSize(String nodeId) {
        W widget = this.skillWidgets.get(nodeId);
        // Half the clickable width, so a 34 by 26 node reports 17 and an unknown id reports 0.
        return widget == null ? 0.0F : widget.getClickableBounds().width / 2.0F;
    }

    @Override
    protected List<Vec2> getNodeCenters() {
        List<Vec2> centers = new ArrayList<>();
        this.skillWidgets.values().forEach(widget -> centers.add(new Vec2(widget.f_93620_, widget.f_93621_)));
        return centers;
    }

    /** Picks the widget's skill: a preview hears of the click, otherwise the panel shows it. */
    protected void pick(W widget) {
        String id = widget.getSkill().getId();
        if (this.preview != null) {
            // With a preview the selection never changes: the click is forwarded only for a
            // non-null id the preview accepts.
            if (id != null && this.preview.isNodeSelectable(id)) {
                this.preview.onNodeClicked(id);
            }
            return;
        }
        // The old widget is deselected first so only one widget is marked selected at a time.
        if (this.selectedWidget != null) {
            this.selectedWidget.deselect();
        }
        this.selectedWidget = widget;
        widget.select();
        if (this.dialog != null) {
            this.dialog.setSkillGroup(widget.getSkill());
        }
    }

    @Override
    protected boolean onContentClicked(double contentX, double contentY, int button) {
        if (button != 0) {
            return false;
        }
        for (W widget : this.skillWidgets.values()) {
            // The first widget in map order that reports a hit takes the click, so a later node
            // lying under it cannot be picked at that point.
            if (widget.m_5953_(contentX, contentY)) {
                this.pick(widget);
                return true;
            }
        }
        return false;
    }

    @Override
    public void renderTabForeground(PoseStack renderStack, Rectangle containerBounds, int mouseX, int mouseY, float pTicks, List<Runnable> postContainerRender) {
        RenderSystem.m_69478_();
        // Converted to content coordinates once, then passed with the raw screen position to every
        // group and widget.
        Vec2 content = this.screenToContent(mouseX, mouseY);
        int containerMouseX = (int) content.f_82470_;
        int containerMouseY = (int) content.f_82471_;
        this.applyViewport(renderStack);
        // Groups under the arrows, arrows under the skills.
        for (TalentGroupWidget groupWidget : this.groupWidgets) {
            groupWidget.renderWidget(renderStack, containerBounds, mouseX, mouseY, containerMouseX, containerMouseY, pTicks, postContainerRender);
        }
        for (ConnectorWidget connector : this.skillConnectors) {
            connector.renderConnection(renderStack);
        }
        for (W widget : this.skillWidgets.values()) {
            widget.renderWidget(renderStack, containerBounds, mouseX, mouseY, containerMouseX, containerMouseY, pTicks, postContainerRender);
        }
        renderStack.m_85849_();
    }

    @Override
    protected void renderModern(Rectangle containerBounds, int mouseX, int mouseY, float pTicks) {
        OptionsCanvas canvas = this.modernHost.getCanvas();
        canvas.pushClip(containerBounds.x, containerBounds.y, containerBounds.width, containerBounds.height);
        canvas.fill(containerBounds.x, containerBounds.y, containerBounds.width, containerBounds.height, 0x101010, 0.85F);
        for (W widget : this.skillWidgets.values()) {
            this.renderModernNode(canvas, widget);
        }
        canvas.popClip();
    }

    /** One node: its frame box, its icon, its count, and a hit for clicks and the tooltip. */
    protected void renderModernNode(OptionsCanvas canvas, W widget) {
        String id = widget.getSkill().getId();
        if (id == null) {
            return;
        }
        // The node is a square of the half width scaled by the viewport: a half size of 17 at
        // scale 1.5 gives a 51 pixel box centred on the widget's screen position.
        float half = this.getNodeHalfSize(id) * this.viewportScale;
        Vec2 center = this.contentToScreen(widget.f_93620_, widget.f_93621_);
        float x = center.f_82470_ - half;
        float y = center.f_82471_ - half;
        float size = half * 2.0F;
        boolean selectable = this.preview == null || this.preview.isNodeSelectable(id);
        boolean learned = widget.getSkill().isUnlocked();
        int accent = this.modernHost.getAccentRgb();
        // Learned nodes take the host's accent colour; nodes the preview rejects get half the
        // usual fill opacity.
        canvas.fill(x, y, size, size, learned ? accent : 0x2A2A2A, selectable ? 0.9F : 0.45F);
        canvas.outline(x, y, size, size, widget.isSelected() ? SELECTED_OUTLINE_RGB : 0x000000, 1.0F);
        if (widget.getStyle().icon != null) {
            ITextureAtlas atlas = widget.getIconAtlas();
            // The icon is at least 4 pixels smaller than the box and never above 16 times the
            // scale: for the 51 pixel box above, min(47, 24) gives 24.
            float icon = Math.min(size - 4.0F, 16.0F * this.viewportScale);
            canvas.pushOpacity(selectable ? 1.0F : 0.5F);
            canvas.sprite(TextureAtlasRegion.of(() -> atlas, widget.getStyle().icon), center.f_82470_ - icon / 2.0F, center.f_82471_ - icon / 2.0F, icon, icon);
            canvas.popOpacity();
        }
        // Without a preview the count is -1 and no number is drawn; with one, any count of 0 or
        // more is printed at the lower right.
        int count = this.preview == null ? -1 : this.preview.nodeCount(id);
        if (count >= 0) {
            canvas.textRight(String.valueOf(count), x + size - 1.0F, y + size - 9.0F, 0xFFFFFF, true);
        }
        String name = widget.getSkill().getName() == null ? id : widget.getSkill().getName();
        // The hit key is "node:" plus the id, and its click goes through pick, the same path a
        // legacy click takes.
        this.modernHost.getInput().hit(canvas, "node:" + id, x, y, size, size)
                .tooltip(() -> this.preview != null ? this.preview.tooltipComponents(id, name) : List.of(new TextComponent(name)))
                .onClick(() -> this.pick(widget));
    }
}
