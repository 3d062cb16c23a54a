/*
 * Renders a prestige skill as a 24-pixel frame and a 16-pixel icon, both centred on the widget
 * position, plus a hover tooltip listing what blocks learning it. The icon choice and the tooltip
 * both read the skill's child at index 1 when it is a PrestigePower, checking its greed-tier
 * requirement against the client prestige context. Gate dependencies and conflicts come from the
 * skill-gate config, and their names are resolved through the prestige tree.
 */
package selnenor.vault.client.gui.screen.player.legacy.widget;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.ITextureAtlas;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.util.TooltipUtil;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.prestige.core.PrestigePower;
import selnenor.vault.skill.tree.PrestigeTree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;

public class PrestigePowerWidget extends SkillWidget<PrestigeTree> {


    public PrestigePowerWidget(TieredSkill skill, PrestigeTree prestigeTree, SkillStyle style) {
        super(prestigeTree, new TextComponent("the_vault.widgets.prestige"), skill, style);
    }

    @Override
    protected ITextureAtlas getIconTextureAtlas() {
        return ModTextureAtlases.PRESTIGE.get();
    }

    @Override
    protected boolean isLocked() {
        return super.isLocked();
    }

    @Override
    protected void renderHover(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        if (this.m_5953_(mouseX, mouseY)) {
            final List<FormattedCharSequence> tTip = new ArrayList<>();
            // Only a PrestigePower at child index 1 adds the title and greed-tier lines; other
            // skills get no title line.
            if (this.skill.getChild(1) instanceof PrestigePower pp) {
                boolean canLearn = pp.canLearn(SkillContext.ofPrestigeClient());
                // The title is red only when the power can neither be learned nor is already
                // unlocked; otherwise it is green.
                tTip.add(FormattedCharSequence.m_13714_(this.skill.getName(),
                        Style.f_131099_.m_131140_(!canLearn && !pp.isUnlocked() ? ChatFormatting.RED : ChatFormatting.GREEN)));

                if (pp.getRequiredGreedTier() > 0) {
                    // This line appears only for a positive required tier that is not yet met on a
                    // power that is still locked; for example, required tier 2 with tier 1 reached
                    // shows Requires Greed Tier 2.
                    if (!pp.hasRequiredGreedTier(SkillContext.ofPrestigeClient()) && !pp.isUnlocked()) {
                        tTip.add(FormattedCharSequence.m_13714_("Requires Greed Tier " + pp.getRequiredGreedTier(),
                                Style.f_131099_.m_131140_(ChatFormatting.RED)));
                    }
                }

            }

            if (this.locked) {
                final List<String> preconditions = ModConfigs.SKILL_GATES.getGates().getDependencySkills(this.skill.getId());
                if (!preconditions.isEmpty()) {
                    tTip.add(FormattedCharSequence.m_13714_("Requires:", Style.f_131099_.m_131140_(ChatFormatting.RED)));
                    // Dependency ids missing from the tree are skipped without a line, so the list
                    // can be shorter than the gate config and the Requires: header can appear
                    // alone.
                    preconditions.forEach(skillName -> (this.getSkillTree()).getForId(skillName)
                            .ifPresent(skill -> tTip.add(
                                    FormattedCharSequence.m_13714_("- " + skill.getName(), Style.f_131099_.m_131140_(ChatFormatting.RED))
                            ))
                    );
                }
            }

            // Conflicts are listed whether or not the skill is locked.
            final List<String> conflicts = ModConfigs.SKILL_GATES.getGates().getLockedBySkills(this.skill.getId());
            if (!conflicts.isEmpty()) {
                tTip.add(FormattedCharSequence.m_13714_("Cannot be unlocked alongside:", Style.f_131099_.m_131140_(ChatFormatting.RED)));
                conflicts.forEach(skillName -> {
                    getSkillTree().getForId(skillName)
                            .ifPresent(skill -> tTip.add(
                                    FormattedCharSequence.m_13714_("- " + skill.getName(), Style.f_131099_.m_131140_(ChatFormatting.RED))
                            ));
                });
            }

            // Checked only while the unmodified tier is below the maximum learnable tier, and
            // compared against the client-side vault level, so a fully learned skill never shows
            // this line.
            if (this.skill.getUnmodifiedTier() < this.skill.getMaxLearnableTier()) {
                int levelRequirement = this.skill.getUnlockLevel();
                if (VaultBarOverlay.vaultLevel < levelRequirement) {
                    tTip.add(FormattedCharSequence.m_13714_("Requires level: " + levelRequirement, Style.f_131099_.m_131140_(ChatFormatting.RED)));
                }
            }

            TooltipUtil.renderTooltip(matrixStack, tTip, mouseX, mouseY, Integer.MAX_VALUE, Integer.MAX_VALUE);
            RenderSystem.m_69478_();
        }
    }

    @Override
    protected int getIconSize() {
        // Used only to centre the frame: half of 24 shifts it 12 pixels up and left.
        return 24;
    }


    @Override
    public void renderIcon(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        style.frameType.getResourceBoundary();

        matrixStack.m_85836_();
        matrixStack.m_85837_(-getIconSize() / 2f, -getIconSize() / 2f, 0f);

        // A locked skill always shows the empty frame, even when hovered or selected; otherwise
        // hover or selection wins over the unlocked look.
        TextureAtlasRegion texture = (locked ? ScreenTextures.PRESTIGE_EMPTY :
                ((selected || m_5953_(mouseX, mouseY)) ? ScreenTextures.PRESTIGE_HOVERED :
                        this.skill.isUnlocked() ? ScreenTextures.PRESTIGE_UNLOCKED :
                                ScreenTextures.PRESTIGE_EMPTY));


        // The frame is drawn at the region's own width and height from its atlas sprite.
        RenderSystem.m_157456_(0, texture.atlas().get().getAtlasResourceLocation());
        ITextureAtlas frameAtlas = texture.atlas().get();
        GuiComponent.m_93200_(
                matrixStack,
                f_93620_, f_93621_,
                0,
                texture.width(), texture.height(),
                frameAtlas.getSprite(texture.resourceLocation())
        );

        matrixStack.m_85849_();

        // icon

        matrixStack.m_85836_();
        // Shifts by half of 16 so the icon is centred on the same point as the frame.
        matrixStack.m_85837_(-8f, -8f, 0f);
        ITextureAtlas atlas = getIconTextureAtlas();
        // Resets the shader colour to opaque white before drawing the icon.
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        RenderSystem.m_157456_(0, atlas.getAtlasResourceLocation());
        // The active icon is used when the PrestigePower's greed tier is met, or, for other
        // skills, when the skill can be learned; it is also used whenever no inactive icon is
        // configured.
        GuiComponent.m_93200_(
                matrixStack,
                f_93620_, f_93621_,
                0,
                16, 16,
                ((this.skill.getChild(1) instanceof PrestigePower pp ? pp.hasRequiredGreedTier(SkillContext.ofPrestigeClient()) : skill.canLearn(SkillContext.ofPrestigeClient())) ||
                        this.style.inactiveIcon == null) ? atlas.getSprite(style.icon) :
                        atlas.getSprite(this.style.inactiveIcon)
        );

        matrixStack.m_85849_();
    }
}
