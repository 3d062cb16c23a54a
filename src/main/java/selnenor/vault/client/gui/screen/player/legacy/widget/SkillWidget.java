package selnenor.vault.client.gui.screen.player.legacy.widget;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.ITextureAtlas;
import selnenor.vault.client.gui.screen.player.SkillTreePreview;
import selnenor.vault.client.gui.screen.player.legacy.widget.connect.ConnectableWidget;
import selnenor.vault.client.util.TooltipUtil;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.SkillTree;
import selnenor.vault.util.ResourceBoundary;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

/**
 * One skill of a skill tree, anchored at its centre (the style's x and y in tree coordinates). It
 * draws the frame for its state (locked, hovered or selected, learned, available), the skill icon
 * and, below it, one pip per learnable tier. Tooltips are handed back to the pan region to draw
 * after the tree, in screen coordinates.
 */
public abstract class SkillWidget<T extends SkillTree> extends AbstractWidget implements ConnectableWidget {
    protected static final int FRAME_SIZE = 30;
    private static final int PIP_SIZE = 3;
    private static final int PIP_GAP = 1;

    protected final T skillTree;
    protected final TieredSkill skill;
    protected final SkillStyle style;
    protected boolean locked;
    protected boolean selected;
    protected boolean renderPips = true;
    @Nullable
    protected SkillTreePreview preview;

    protected SkillWidget(T skillTree, Component message, TieredSkill skill, SkillStyle style) {
        super(style.x, style.y, FRAME_SIZE, FRAME_SIZE, message);
        this.skillTree = skillTree;
        this.skill = skill;
        this.style = style;
        this.locked = this.isLocked();
    }

    public T getSkillTree() {
        return this.skillTree;
    }

    public TieredSkill getSkill() {
        return this.skill;
    }

    public SkillStyle getStyle() {
        return this.style;
    }

    public void setPreview(@Nullable SkillTreePreview preview) {
        this.preview = preview;
    }

    public void setRenderPips(boolean renderPips) {
        this.renderPips = renderPips;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void select() {
        this.selected = true;
    }

    public void deselect() {
        this.selected = false;
    }

    /** Whether the skill gates keep this skill from being learned in the tree as it is now. */
    protected boolean isLocked() {
        return this.skill.getId() != null && ModConfigs.SKILL_GATES.getGates().isLocked(this.skill.getId(), this.skillTree);
    }

    protected int getIconSize() {
        return 16;
    }

    protected ITextureAtlas getIconTextureAtlas() {
        return ModTextureAtlases.SKILLS.get();
    }

    /** The atlas this widget's icon is drawn from. */
    public ITextureAtlas getIconAtlas() {
        return this.getIconTextureAtlas();
    }

    /** The frame row for the state: locked 62, hovered or selected -31, learned 31, available 0. */
    protected int getFrameVOffset(int mouseX, int mouseY) {
        if (this.locked) {
            return 62;
        }
        if (this.selected || this.m_5953_(mouseX, mouseY)) {
            return -31;
        }
        return this.skill.isUnlocked() ? 31 : 0;
    }

    /** The area that takes clicks: the frame, centred on the widget position. */
    public Rectangle getClickableBounds() {
        return new Rectangle(this.f_93620_ - FRAME_SIZE / 2, this.f_93621_ - FRAME_SIZE / 2, FRAME_SIZE, FRAME_SIZE);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return this.getClickableBounds().contains(mouseX, mouseY);
    }

    @Override
    public void m_6305_(@Nonnull PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        this.locked = this.isLocked();
        this.renderIcon(matrixStack, mouseX, mouseY, partialTicks);
        if (this.renderPips) {
            this.renderPips(matrixStack, mouseX, mouseY, partialTicks);
        }
    }

    /**
     * Draws the widget with container-relative mouse coordinates, and queues its tooltip (in screen
     * coordinates) for after the container when it is hovered.
     */
    public void renderWidget(PoseStack renderStack, Rectangle containerBounds, int screenMouseX, int screenMouseY,
                             int containerMouseX, int containerMouseY, float pTicks, List<Runnable> postContainerRender) {
        this.m_6305_(renderStack, containerMouseX, containerMouseY, pTicks);
        if (containerBounds.contains(screenMouseX, screenMouseY) && this.m_5953_(containerMouseX, containerMouseY)) {
            postContainerRender.add(() -> this.renderHover(new PoseStack(), screenMouseX, screenMouseY, pTicks));
        }
    }

    public void renderIcon(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        ResourceBoundary frame = this.style.frameType.getResourceBoundary();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, frame.getResource());
        RenderSystem.m_69478_();
        GuiComponent.m_93133_(matrixStack, this.f_93620_ - FRAME_SIZE / 2, this.f_93621_ - FRAME_SIZE / 2,
                frame.getU(), frame.getV() + this.getFrameVOffset(mouseX, mouseY), FRAME_SIZE, FRAME_SIZE, 256, 256);

        ITextureAtlas atlas = this.getIconTextureAtlas();
        int size = this.getIconSize();
        // Locked skills without an inactive icon are drawn faded.
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, this.locked && this.style.inactiveIcon == null ? 0.5F : 1.0F);
        RenderSystem.m_157456_(0, atlas.getAtlasResourceLocation());
        GuiComponent.m_93200_(matrixStack, this.f_93620_ - size / 2, this.f_93621_ - size / 2, 0, size, size,
                atlas.getSprite(this.locked && this.style.inactiveIcon != null ? this.style.inactiveIcon : this.style.icon));
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** One pip per learnable tier below the frame; learned tiers are filled. */
    public void renderPips(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        int tiers = this.skill.getMaxLearnableTier();
        if (tiers <= 1) {
            return;
        }
        int width = tiers * PIP_SIZE + (tiers - 1) * PIP_GAP;
        int x = this.f_93620_ - width / 2;
        int y = this.f_93621_ + FRAME_SIZE / 2 + 2;
        for (int tier = 0; tier < tiers; tier++) {
            int pipX = x + tier * (PIP_SIZE + PIP_GAP);
            GuiComponent.m_93172_(matrixStack, pipX, y, pipX + PIP_SIZE, y + PIP_SIZE, 0xFF1E1E1E);
            if (tier < this.skill.getUnmodifiedTier()) {
                GuiComponent.m_93172_(matrixStack, pipX, y, pipX + PIP_SIZE, y + PIP_SIZE - 1, 0xFFFFE637);
            }
        }
    }

    /** The skill's name and tier, then the preview lines if a preview is shown. */
    protected void renderHover(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        List<FormattedCharSequence> tooltip = new ArrayList<>();
        tooltip.add(FormattedCharSequence.m_13714_(this.skill.getName(), Style.f_131099_.m_131148_(TextColor.m_131266_(0xFFFFFF))));
        tooltip.add(FormattedCharSequence.m_13714_("Tier " + this.skill.getUnmodifiedTier() + "/" + this.skill.getMaxLearnableTier(),
                Style.f_131099_.m_131148_(TextColor.m_131266_(0xAAAAAA))));
        this.appendPreviewLines(tooltip);
        TooltipUtil.renderTooltip(matrixStack, tooltip, mouseX, mouseY, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /** Adds the preview's lines for this skill, after a blank line, when a preview is shown. */
    protected void appendPreviewLines(List<FormattedCharSequence> tooltip) {
        if (this.preview == null || this.skill.getId() == null) {
            return;
        }
        List<SkillTreePreview.Line> lines = this.preview.tooltipLines(this.skill.getId());
        if (lines.isEmpty()) {
            return;
        }
        tooltip.add(FormattedCharSequence.m_13714_("", Style.f_131099_));
        for (SkillTreePreview.Line line : lines) {
            tooltip.add(FormattedCharSequence.m_13714_(line.text(), Style.f_131099_.m_131148_(TextColor.m_131266_(line.rgb()))));
        }
    }

    @Override
    public void m_142291_(@Nonnull NarrationElementOutput output) {
    }

    @Override
    public Point2D.Double getRenderPosition() {
        return new Point2D.Double(this.f_93620_ - this.f_93618_ / 2.0, this.f_93621_ - this.f_93619_ / 2.0);
    }

    @Override
    public double getRenderWidth() {
        return this.f_93618_;
    }

    @Override
    public double getRenderHeight() {
        return this.f_93619_;
    }
}
