package selnenor.vault.client.gui.screen.player.legacy.tab.split.dialog;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.spi.AbstractDialog;
import selnenor.vault.client.gui.screen.player.legacy.widget.SkillWidget;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.SkillTree;

import java.util.HashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;

/**
 * The side panel for the skill picked in a skill tree: its widget and name in the heading, its
 * description, and a button that learns or upgrades it. The server decides; the panel only sends
 * the request and is rebuilt when the tree comes back.
 */
public abstract class SkillDialog<T extends SkillTree, S extends Screen> extends AbstractDialog<S> {
    protected T skillTree;
    @Nullable
    protected TieredSkill skillGroup;
    @Nullable
    protected SkillWidget<T> skillWidget;

    protected SkillDialog(T skillTree, S skillTreeScreen) {
        super(skillTreeScreen);
        this.skillTree = skillTree;
    }

    public T getSkillTree() {
        return this.skillTree;
    }

    /** Shows the given tree, keeping the picked skill if the tree still has it. */
    public void setSkillTree(T skillTree) {
        this.skillTree = skillTree;
        if (this.skillGroup != null) {
            this.skillGroup = skillTree.getForId(this.skillGroup.getId())
                    .filter(TieredSkill.class::isInstance).map(TieredSkill.class::cast).orElse(null);
        }
        this.update();
    }

    @Nullable
    public TieredSkill getSkillGroup() {
        return this.skillGroup;
    }

    /** Picks the skill the panel shows; null clears it. */
    public void setSkillGroup(@Nullable TieredSkill skillGroup) {
        this.skillGroup = skillGroup;
        this.update();
    }

    protected abstract int getUnspentSkillPoints();

    protected abstract HashMap<String, SkillStyle> getStyles();

    protected abstract SkillContext getSkillContext();

    protected abstract void sendUpgradeMessage();

    public abstract void renderDescriptions(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks);

    /** No regret button unless a tree offers one. */
    protected void updateRegretButton() {
        this.regretButton = null;
    }

    /** Whether the skill gates keep the picked skill from being learned now. */
    protected boolean isSkillLocked() {
        return this.skillGroup != null && this.skillGroup.getId() != null
                && ModConfigs.SKILL_GATES.getGates().isLocked(this.skillGroup.getId(), this.skillTree);
    }

    /** Asks the server to learn the next tier of the picked skill. */
    protected void upgradeSkill() {
        if (this.skillGroup == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5496_(ModSounds.SKILL_TREE_LEARN_SFX, 1.0F, 1.0F);
        }
        this.sendUpgradeMessage();
    }

    /** The skill's name and whether it is learned. */
    protected void renderHeading(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        if (this.skillGroup == null) {
            return;
        }
        boolean learned = this.skillGroup.isUnlocked();
        matrixStack.m_85836_();
        matrixStack.m_85837_(10.0, 13.0, 0.0);
        FontHelper.drawTextComponent(matrixStack, new TextComponent(this.skillGroup.getName())
                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(learned ? 0xFFF8C7 : 0xFFFFFF))), false);
        matrixStack.m_85837_(0.0, 10.0, 0.0);
        String status = !learned ? "Not Learned Yet"
                : "Tier " + this.skillGroup.getUnmodifiedTier() + "/" + this.skillGroup.getMaxLearnableTier();
        FontHelper.drawTextComponent(matrixStack, new TextComponent(status)
                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(learned ? 0xFFF8C7 : 0xC4C4C4))), false);
        matrixStack.m_85849_();
    }

    @Override
    public void render(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        if (this.bounds == null || this.skillGroup == null) {
            return;
        }
        super.render(matrixStack, mouseX, mouseY, partialTicks);
        this.renderBackground(matrixStack, mouseX, mouseY, partialTicks);
        matrixStack.m_85836_();
        matrixStack.m_85837_(this.bounds.x + INSET, this.bounds.y + INSET, 0.0);
        if (this.showHeading) {
            this.renderHeading(matrixStack, mouseX, mouseY, partialTicks);
        }
        if (this.descriptionComponent != null) {
            this.descriptionComponent.setBounds(this.getDescriptionsBounds());
            this.descriptionComponent.render(matrixStack, (int) this.toPanelX(mouseX), (int) this.toPanelY(mouseY), partialTicks);
        }
        if (this.showFooter) {
            this.renderButtons(matrixStack, mouseX, mouseY, partialTicks);
        }
        matrixStack.m_85849_();
    }
}
