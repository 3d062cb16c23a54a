/*
 * Draws one talent node of the skill tree: a frame picked from its lock, selection and rank state,
 * a rank counter under the icon, and a hover tooltip. renderHover builds that tooltip top to
 * bottom: title, rank and point totals, an optional group cap line and row requirement, a
 * next-rank or max-rank line, a blank spacer, the wrapped description, and then the gate lines.
 * The frame, the counter color and the tooltip all test the same condition for a maxed talent:
 * unmodified tier at or above the max learnable tier.
 */
package selnenor.vault.client.gui.screen.player.legacy.widget;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.util.TooltipUtil;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.GroupedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.TalentTree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;

public class TalentWidget extends SkillWidget<TalentTree> {

    /**
     * Width given to the font call that splits the configured description into separate tooltip
     * lines.
     */
    private static final int TOOLTIP_WIDTH = 190;
    /**
     * Longer descriptions are cut to this many lines and followed by a grey "..." line, so a
     * seven-line description shows five lines plus the ellipsis.
     */
    private static final int MAX_DESCRIPTION_LINES = 5;

    public TalentWidget(TieredSkill skill, TalentTree parent, SkillStyle style) {
        super(parent, new TextComponent("the_vault.widgets.talent"), skill, style);
    }

    @Override
    protected int getFrameVOffset(int mouseX, int mouseY) {
        // The locked check comes first, so a locked talent keeps offset 62 even when selected or
        // hovered.
        if (this.locked) {
            return 62;
        }

        // Selected, hovered or fully learned talents use the highlighted frame.
        return this.selected || this.m_5953_(mouseX, mouseY) ? -31 : (this.skill.getUnmodifiedTier() >= this.skill.getMaxLearnableTier() ? -31 : (this.skill.isUnlocked() ? 31 : 0));
    }

    @Override
    public void renderPips(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        Font font = Minecraft.m_91087_().f_91062_;
        // A talent at tier 2 of a learnable 5 shows "2/5".
        String text = this.skill.getUnmodifiedTier() + "/" + this.skill.getMaxLearnableTier();
        int textWidth = font.m_92895_(text);

        // Taking half the text width off f_93620_ centers the counter on that x.
        float textX = this.f_93620_ - textWidth / 2F;
        // Half of f_92710_ is taken off, so the text is centered on a point 4 units past half the
        // icon size.
        float textY = this.f_93621_ + this.getIconSize() / 2F + 4F - font.f_92710_ / 2F;

        font.m_92750_(matrixStack, text, textX, textY, this.getTextColor());
        RenderSystem.m_69482_();
    }

    private int getTextColor() {
        // Uses >= so the counter stays green even if the tier goes past the max learnable tier;
        // partly learned talents are yellow and tier 0 is white.
        if (this.skill.getUnmodifiedTier() >= this.skill.getMaxLearnableTier()) {
            return 0x7CFF8A;
        } else {
            return this.skill.getUnmodifiedTier() > 0 ? 0xFFE66D : 0xFFFFFF;
        }
    }

    @Override
    protected void renderHover(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        if (!this.m_5953_(mouseX, mouseY)) {
            return;
        }

        Font font = Minecraft.m_91087_().f_91062_;
        List<FormattedCharSequence> tooltip = new ArrayList<>();

        tooltip.add(FormattedCharSequence.m_13714_(this.skill.getName(), Style.f_131099_.m_131148_(TextColor.m_131266_(this.getTitleColor()))));
        // The second pair is the points spent so far against the points the max tier costs, for
        // example "Rank 1/3  -  2/6 skill points".
        tooltip.add(FormattedCharSequence.m_13714_("Rank " + this.skill.getUnmodifiedTier() + "/" + this.skill.getMaxLearnableTier() + "  -  " + this.skill.getSpentLearnPoints() + "/" + this.skill.getSpentLearnPoints(this.skill.getMaxLearnableTier()) + " skill points", Style.f_131099_.m_131148_(TextColor.m_131266_(0xC8C8C8))));
        this.appendGroupCapLine(tooltip);
        this.appendRowRequirementLine(tooltip);

        if (this.skill.getUnmodifiedTier() >= this.skill.getMaxLearnableTier()) {
            tooltip.add(FormattedCharSequence.m_13714_("Max rank learned", Style.f_131099_.m_131148_(TextColor.m_131266_(0x7CFF8A))));
        } else {
            // nextTier only feeds the label, while the cost comes from getLearnPointCost; the "s"
            // is dropped only when that cost is exactly 1.
            int nextTier = this.skill.getUnmodifiedTier() + 1;
            int nextCost = this.skill.getLearnPointCost();
            String nextText = "Next rank: " + nextCost + " skill point" + (nextCost == 1 ? "" : "s");
            tooltip.add(FormattedCharSequence.m_13714_(nextText, Style.f_131099_.m_131148_(TextColor.m_131266_(0xE6E6E6))));
            tooltip.add(FormattedCharSequence.m_13714_("Unlocks rank " + nextTier, Style.f_131099_.m_131148_(TextColor.m_131266_(0x8E8E8E))));
        }

        this.appendBlankLine(tooltip);

        List<FormattedCharSequence> description = font.m_92923_(ModConfigs.SKILL_DESCRIPTIONS.getDescriptionFor(this.skill.getId()), TOOLTIP_WIDTH);

        // Math.min also covers descriptions shorter than the cap, including an empty one, which
        // adds no lines.
        for (int i = 0; i < Math.min(description.size(), MAX_DESCRIPTION_LINES); i++) {
            tooltip.add(description.get(i));
        }

        if (description.size() > MAX_DESCRIPTION_LINES) {
            tooltip.add(FormattedCharSequence.m_13714_("...", Style.f_131099_.m_131148_(TextColor.m_131266_(0x8E8E8E))));
        }

        this.appendGateLines(tooltip);
        this.appendPreviewLines(tooltip);
        TooltipUtil.renderTooltip(matrixStack, tooltip, mouseX, mouseY, Integer.MAX_VALUE, Integer.MAX_VALUE);

        RenderSystem.m_69482_();
        RenderSystem.m_69478_();
    }

    private int getTitleColor() {
        if (this.locked) {
            return 0xB8B8B8;
        }

        return this.skill.isUnlocked() ? 0xFFF8C7 : 0xFFFFFF;
    }

    private void appendGroupCapLine(List<FormattedCharSequence> tooltip) {
        // The pattern both tests and binds the parent, so talents whose parent is not a
        // GroupedSkill add no group line.
        if (!(this.skill.getParent() instanceof GroupedSkill grouped)) {
            return;
        }

        tooltip.add(FormattedCharSequence.m_13714_(grouped.getName() + ": " + grouped.getSpentLearnPoints() + "/" + grouped.getMaxSpentLearnPoints() + " group points", Style.f_131099_.m_131148_(TextColor.m_131266_(0xC8C8C8))));
    }

    private void appendRowRequirementLine(List<FormattedCharSequence> tooltip) {
        int requiredSpent = ModConfigs.SKILL_GATES.getGates().getRequiredTalentPointsSpent(this.skill.getId());

        // A requirement of zero or less means the talent has no row gate, and no line is added.
        if (requiredSpent <= 0) {
            return;
        }

        int spent = this.getSkillTree().getSpentLearnPoints();
        // With 10 required and 4 spent the line is red and reads "Requires 6 more"; with 12 spent
        // it is green and reads "12/10".
        int color = spent >= requiredSpent ? 0xA8E6A1 : 0xFF8A8A;
        String text = spent >= requiredSpent
                ? "Row unlocked: " + spent + "/" + requiredSpent + " skill points spent in talents"
                : "Requires " + (requiredSpent - spent) + " more skill points spent in talents";
        tooltip.add(FormattedCharSequence.m_13714_(text, Style.f_131099_.m_131148_(TextColor.m_131266_(color))));
    }

    private void appendGateLines(List<FormattedCharSequence> tooltip) {
        // Dependencies are listed only while the talent is locked, but conflicts below are listed
        // in every state.
        if (this.locked) {
            List<String> preconditions = ModConfigs.SKILL_GATES.getGates().getDependencySkills(this.skill.getId());

            if (!preconditions.isEmpty()) {
                this.appendBlankLine(tooltip);
                tooltip.add(FormattedCharSequence.m_13714_("Requires:", Style.f_131099_.m_131140_(ChatFormatting.RED)));
                // Ids that getForId does not resolve are skipped, so the "Requires:" header can
                // appear with fewer names, or none, below it.
                preconditions.forEach(skillName -> this.getSkillTree().getForId(skillName).ifPresent(skill -> {
                    tooltip.add(FormattedCharSequence.m_13714_("- " + skill.getName(), Style.f_131099_.m_131140_(ChatFormatting.RED)));
                }));
            }
        }

        List<String> conflicts = ModConfigs.SKILL_GATES.getGates().getLockedBySkills(this.skill.getId());

        if (!conflicts.isEmpty()) {
            this.appendBlankLine(tooltip);
            tooltip.add(FormattedCharSequence.m_13714_("Cannot be unlocked alongside:", Style.f_131099_.m_131140_(ChatFormatting.RED)));
            // Conflicts use the same lookup, so an id that is not found adds no name under the
            // header.
            conflicts.forEach(skillName -> this.getSkillTree().getForId(skillName).ifPresent(skill -> {
                tooltip.add(FormattedCharSequence.m_13714_("- " + skill.getName(), Style.f_131099_.m_131140_(ChatFormatting.RED)));
            }));
        }
    }

    /**
     * An empty unstyled line used as a spacer between tooltip sections.
     */
    private void appendBlankLine(List<FormattedCharSequence> tooltip) {
        tooltip.add(FormattedCharSequence.m_13714_("", Style.f_131099_));
    }

}
