/*
 * Shows the detail panel for one selected prestige power: a heading with its name, learned state
 * and icon widget, a scrollable description of per-tier costs and requirements, and a learn button
 * that asks the server to raise the power. update() builds skillWidget, learnButton and
 * descriptionComponent from the current skillGroup, and renderHeading and renderDescriptions then
 * read those fields. Points, vault level and requirement checks come from client-side values in
 * VaultBarOverlay and the prestige client skill context. The button's enabled state is only
 * recomputed when update() runs.
 */
package selnenor.vault.client.gui.screen.player.legacy.tab.split.dialog;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.component.ScrollableContainer;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.player.PrestigePowersElementContainerScreen;
import selnenor.vault.client.gui.screen.player.legacy.widget.PrestigePowerWidget;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.PrestigePowerLevelMessage;
import selnenor.vault.skill.base.GroupedSkill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.prestige.core.PrestigePower;
import selnenor.vault.skill.tree.PrestigeTree;

import java.awt.Rectangle;
import java.util.HashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;

public class PrestigePowersDialog extends SkillDialog<PrestigeTree, PrestigePowersElementContainerScreen> {
    public PrestigePowersDialog(PrestigeTree prestigeTree, PrestigePowersElementContainerScreen skillTreeScreen) {
        super(prestigeTree, skillTreeScreen);
    }

    /**
     * Reads the prestige point count held in a static field on the overlay; this method does no
     * lookup of its own.
     */
    protected int getUnspentSkillPoints() {
        return VaultBarOverlay.unspentPrestigePoints;
    }

    /**
     * The text is the configured description for the group's id, a blank line, then the tier table
     * from getAdditionalDescription, wrapped to the container's width at 10 pixels per line.
     */
    public void renderDescriptions(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        Rectangle renderableBounds = this.descriptionComponent.getRenderableBounds();
        TextComponent text = new TextComponent("");
        text.m_7220_(ModConfigs.SKILL_DESCRIPTIONS.getDescriptionFor(this.skillGroup.getId()));
        text.m_130946_("\n\n").m_7220_(this.getAdditionalDescription(this.skillGroup));
        int renderedLineCount = UIHelper.renderWrappedText(matrixStack, text, renderableBounds.width, 10);
        // Inner height is the line count times the 10-pixel line height plus 20 of padding, so the
        // container can scroll. For example, 7 wrapped lines give 90.
        this.descriptionComponent.setInnerHeight(renderedLineCount * 10 + 20);
        RenderSystem.m_69482_();
    }

    /**
     * Builds three rows, each walking tiers 1 to getMaxLearnableTier and putting an arrow between
     * tier values. A max learnable tier of 0 gives rows with labels only, and the "No Level
     * requirements" line.
     */
    protected Component getAdditionalDescription(TieredSkill skillGroup) {
        String arrow = String.valueOf('▶');
        // The cost arrow is reused in both the knowledge row and the greed row; the level row uses
        // its own arrow with the same style.
        Component costArrowTxt = new TextComponent(" " + arrow + " ").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(4737095)));
        Component lvlReqArrowTxt = new TextComponent(" " + arrow + " ").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(4737095)));
        MutableComponent txt = new TextComponent("");
        MutableComponent knowledgeTxt = new TextComponent("Knowledge Cost: ").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(4737095)));

        int lvl;
        for (lvl = 1; lvl <= skillGroup.getMaxLearnableTier(); ++lvl) {
            if (lvl > 1) {
                knowledgeTxt.m_7220_(costArrowTxt);
            }

            // A tier that is not a PrestigePower shows a cost of 0 instead of being skipped, so
            // the row keeps one entry per tier.
            int knowledgeCost = 0;
            if (skillGroup.getChild(lvl) instanceof PrestigePower prestigePower) {
                knowledgeCost = prestigePower.getLearnKnowledgeCost();
            }

            knowledgeTxt.m_7220_(new TextComponent(String.valueOf(knowledgeCost)).m_130940_(ChatFormatting.WHITE));
        }

        txt.m_7220_(knowledgeTxt);
        MutableComponent greedTierTxt = new TextComponent("\nRequired Greed Tier: ").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(4737095)));

        for (lvl = 1; lvl <= skillGroup.getMaxLearnableTier(); ++lvl) {
            if (lvl > 1) {
                greedTierTxt.m_7220_(costArrowTxt);
            }

            // A tier that is not a PrestigePower shows 0 and counts as met, so it is drawn green.
            // With tiers needing 1 and 3 and a player who meets only the first, the row reads "1 ▶
            // 3" with 1 green and 3 red.
            int requiredGreedTier = 0;
            boolean hasGreedTier = true;
            if (skillGroup.getChild(lvl) instanceof PrestigePower prestigePower) {
                requiredGreedTier = prestigePower.getRequiredGreedTier();
                hasGreedTier = prestigePower.hasRequiredGreedTier(SkillContext.ofPrestigeClient());
            }

            greedTierTxt.m_7220_(new TextComponent(String.valueOf(requiredGreedTier)).m_130940_(hasGreedTier ? ChatFormatting.GREEN : ChatFormatting.RED));
        }

        txt.m_7220_(greedTierTxt);
        boolean displayRequirements = false;
        TextComponent lvlReq = new TextComponent("\n\nLevel requirement: ");

        for (lvl = 1; lvl <= skillGroup.getMaxLearnableTier(); ++lvl) {
            if (lvl > 1) {
                lvlReq.m_7220_(lvlReqArrowTxt);
            }

            // Unlike the two loops above, the unlock level is read from each child whatever its
            // type.
            int levelRequirement = skillGroup.getChild(lvl).getUnlockLevel();
            TextComponent lvlReqPart = new TextComponent(String.valueOf(levelRequirement));
            // Tiers above the current vault level get a separate colour; tiers already reached are
            // white.
            if (VaultBarOverlay.vaultLevel < levelRequirement) {
                lvlReqPart.m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(8257536)));
            } else {
                lvlReqPart.m_130940_(ChatFormatting.WHITE);
            }

            lvlReq.m_7220_(lvlReqPart);
            // The row is shown only if at least one tier has a positive unlock level. All-zero
            // requirements collapse to the single "No Level requirements" line.
            if (levelRequirement > 0) {
                displayRequirements = true;
            }
        }

        if (displayRequirements) {
            txt.m_7220_(lvlReq);
        } else {
            txt.m_7220_(new TextComponent("\n\nNo Level requirements"));
        }

        return txt;
    }

    /**
     * Each call rebuilds the widget, button and description container. A null skillGroup leaves
     * the previous ones in place.
     */
    public void update() {
        if (this.skillGroup != null) {
            SkillStyle abilityStyle = this.getStyles().get(this.skillGroup.getId());
            // Copies the configured style's x, y, icon and frame type into a new SkillStyle, so
            // the widget gets its own instance rather than the one in the config map.
            this.skillWidget = new PrestigePowerWidget(this.skillGroup, this.skillTree, new SkillStyle(abilityStyle.x, abilityStyle.y, abilityStyle.icon, abilityStyle.frameType));
            this.skillWidget.setRenderPips(false);
            // The label is "Learn" when not unlocked, "Learned" once the unmodified tier reaches
            // the max learnable tier, and "Upgrade" otherwise.
            String levelUpText = !this.skillGroup.isUnlocked() ? "Learn" : (this.skillGroup.getUnmodifiedTier() >= this.skillGroup.getMaxLearnableTier() ? "Learned" : "Upgrade");
            this.learnButton = new Button(0, 0, 0, 0, new TextComponent(levelUpText), (button) -> {
                this.upgradeSkill();
            }, Button.f_93716_);
            this.descriptionComponent = new ScrollableContainer(this::renderDescriptions);
            boolean isLocked = this.isSkillLocked();
            boolean fulfillsRequirements = VaultBarOverlay.vaultLevel >= this.skillGroup.getUnlockLevel();
            // For a grouped parent, this power is selected in the group before the group's own
            // canLearn check, so that check sees this selection. The selection stays in place
            // after update returns.
            if (this.skillGroup.getParent() instanceof GroupedSkill grouped) {
                grouped.select(this.skillGroup.getId());
                fulfillsRequirements &= grouped.canLearn(SkillContext.ofPrestigeClient());
            }

            SkillContext context = this.getSkillContext();
            boolean canAffordSkill = this.skillGroup.canLearn(context);
            // The button is active only if the vault level reaches the unlock level, any grouped
            // parent allows learning, the skill is not locked, it is affordable in the prestige
            // context, and its unmodified tier is below the max. At tier 2 of max 2 it stays
            // disabled even when affordable.
            this.learnButton.f_93623_ = fulfillsRequirements && !isLocked && canAffordSkill && this.skillGroup.getUnmodifiedTier() < this.skillGroup.getMaxLearnableTier();
            this.updateRegretButton();
        }

    }

    /**
     * Prestige powers get no regret button; the field is set to null instead of being built.
     */
    protected void updateRegretButton() {
        this.regretButton = null;
    }

    protected HashMap<String, SkillStyle> getStyles() {
        return ModConfigs.PRESTIGE_POWERS_GUI.getStyles();
    }

    protected SkillContext getSkillContext() {
        return SkillContext.ofPrestigeClient();
    }

    /**
     * Only sends the request with the group id and true; nothing here changes the local tier.
     */
    protected void sendUpgradeMessage() {
        ModNetwork.CHANNEL.sendToServer(new PrestigePowerLevelMessage(this.skillGroup.getId(), true));
    }

    /**
     * Draws the bordered heading, then the name and status text to the right of the widget's
     * width, then the widget itself.
     */
    protected void renderHeading(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, ScreenTextures.UI_RESOURCE);
        SkillStyle style = this.getStyles().get(this.skillGroup.getId());
        Rectangle widgetBounds = this.skillWidget.getClickableBounds();
        UIHelper.renderContainerBorder(this, matrixStack, this.getHeadingBounds(), 14, 44, 2, 2, 2, 2, -7631989);
        String abilityName = this.skillGroup.getName();
        String subText = !this.skillGroup.isUnlocked() ? "Not Learned Yet" : "Claimed";
        int gap = 0;
        // The outer push shifts everything 10 to the right. The inner push moves the text past the
        // widget's width and 13 down, drawing the status 10 below the name. Its pop restores the
        // outer shift before the widget is placed.
        matrixStack.m_85836_();
        matrixStack.m_85837_(10.0, 0.0, 0.0);
        matrixStack.m_85836_();
        matrixStack.m_85837_((double)(widgetBounds.width + gap), 13.0, 0.0);
        FontHelper.drawTextComponent(matrixStack, (new TextComponent(abilityName)).m_130948_(Style.f_131099_.m_131148_(this.skillGroup.isUnlocked() ? TextColor.m_131266_(16775367) : TextColor.m_131266_(16777215))), false);
        matrixStack.m_85837_(0.0, 10.0, 0.0);
        FontHelper.drawTextComponent(matrixStack, (new TextComponent(subText)).m_130948_(Style.f_131099_.m_131148_(this.skillGroup.isUnlocked() ? TextColor.m_131266_(16775367) : TextColor.m_131266_(12895428))), false);
        matrixStack.m_85849_();
        // Moves back by the x and y of the style the widget was built with, then half the widget's
        // width right and 23 down, so the widget is drawn inside the heading.
        matrixStack.m_85837_((double)(-style.x), (double)(-style.y), 0.0);
        matrixStack.m_85837_(widgetBounds.getWidth() / 2.0, 0.0, 0.0);
        matrixStack.m_85837_(0.0, 23.0, 0.0);
        this.skillWidget.m_6305_(matrixStack, mouseX, mouseY, partialTicks);
        // Pops the outer shift, so later drawing is not offset.
        matrixStack.m_85849_();
    }
}
