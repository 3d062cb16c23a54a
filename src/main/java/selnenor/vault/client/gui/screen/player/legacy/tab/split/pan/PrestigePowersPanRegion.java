/*
 * Shows prestige powers as a pannable map built from the prestige GUI styles, on top of the
 * panning and widget handling of SkillPanRegion. update() creates power widgets and section
 * headers only when the player's vault level is at least 100 and ClientGreedData reports the
 * Herald completed, then restores the viewport saved for this class. renderTabForeground draws
 * headers, groups, connectors and power widgets in the scaled and translated space. It then
 * switches to unscaled container space and covers the region with a message while that condition
 * fails. The condition is checked again on every frame, but the widgets change only when update()
 * runs.
 */
package selnenor.vault.client.gui.screen.player.legacy.tab.split.pan;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientGreedData;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.player.PrestigePowersElementContainerScreen;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.dialog.PrestigePowersDialog;
import selnenor.vault.client.gui.screen.player.legacy.widget.PrestigeHeaderWidget;
import selnenor.vault.client.gui.screen.player.legacy.widget.PrestigePowerWidget;
import selnenor.vault.client.gui.screen.player.legacy.widget.TalentGroupWidget;
import selnenor.vault.client.gui.screen.player.legacy.widget.connect.ConnectorWidget;
import selnenor.vault.config.entry.PrestigeHeaderStyle;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.GroupedSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.util.MiscUtils;
import selnenor.vault.util.SidedHelper;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

public class PrestigePowersPanRegion extends SkillPanRegion<PrestigeTree, PrestigePowersElementContainerScreen, PrestigePowerWidget> {
    /**
     * Section headers from the prestige GUI config, rebuilt together with the widgets in update().
     */
    private final List<PrestigeHeaderWidget> headerWidgets = new ArrayList<>();

    public PrestigePowersPanRegion(PrestigePowersDialog prestigeDialog, PrestigePowersElementContainerScreen parentScreen) {
        super(parentScreen, new TextComponent("Prestige Powers Tab"), prestigeDialog);
    }

    @Override
    protected void initSkillWidget(PrestigeTree skillTree, String skillName, SkillStyle style, Map<String, PrestigePowerWidget> widgets, List<TalentGroupWidget> groups) {
        // Ids with no matching skill yield null and are skipped.
        Skill skill = skillTree.getForId(skillName).orElse(null);

        if (skill instanceof TieredSkill tiered) {
            // Only tiered skills whose parent is not a GroupedSkill get a widget of their own; all
            // other skills are left out.
            if (!(tiered.getParent() instanceof GroupedSkill)) {
                PrestigePowerWidget widget = widgets.put(skillName, new PrestigePowerWidget(tiered, skillTree, style));
            }
        }
    }

    @Override
    public void renderTabForeground(PoseStack renderStack, Rectangle containerBounds, int mouseX, int mouseY, float pTicks, List<Runnable> postContainerRender) {
        RenderSystem.m_69478_();
        // This is the same world transform the pan handlers use: midpoint, then scale, then
        // translation.
        Point2D.Float midpoint = MiscUtils.getMidpoint(this.getBounds());

        renderStack.m_85836_();
        renderStack.m_85837_(midpoint.x, midpoint.y, 0.0D);
        renderStack.m_85841_(this.viewportScale, this.viewportScale, 1.0F);
        renderStack.m_85837_(this.viewportTranslation.f_82470_, this.viewportTranslation.f_82471_, 0.0D);

        int containerMouseX = (int)(((double)mouseX - (double)midpoint.x) / (double)this.viewportScale - (double)this.viewportTranslation.f_82470_);
        int containerMouseY = (int)(((double)mouseY - (double)midpoint.y) / (double)this.viewportScale - (double)this.viewportTranslation.f_82471_);
        // Draw order sets the layering: headers at the back, then groups and connectors, with the
        // power widgets on top.
        for (PrestigeHeaderWidget headerWidget : headerWidgets) {
            headerWidget.render(renderStack);
        }

        for (TalentGroupWidget groupWidget : this.groupWidgets) {
            groupWidget.renderWidget(renderStack, containerBounds, mouseX, mouseY, containerMouseX, containerMouseY, pTicks, postContainerRender);
        }

        for (ConnectorWidget skillConnector : this.skillConnectors) {
            skillConnector.renderConnection(renderStack);
        }

        for (PrestigePowerWidget skillWidget : this.skillWidgets.values()) {
            skillWidget.renderWidget(renderStack, containerBounds, mouseX, mouseY, containerMouseX, containerMouseY, pTicks, postContainerRender);
        }

        // Popping here lets the lock overlay below be drawn in plain container coordinates,
        // unaffected by zoom or pan.
        renderStack.m_85849_();

        renderStack.m_85836_();
        {
            renderStack.m_85837_(containerBounds.x, containerBounds.y, 0);

            int vaultLevel = SidedHelper.getVaultLevel(Minecraft.m_91087_().f_91074_);
            // The overlay covers the whole container while the player is below level 100 or has
            // not completed the Herald.
            if (vaultLevel < 100 || !ClientGreedData.isCompletedHerald()) {
                m_93172_(renderStack, 0, 0, containerBounds.width, containerBounds.height, -1442840576);
                {
                    // The text is centred in the container and wrapped to half the container
                    // width.
                    renderStack.m_85837_((double)(containerBounds.width / 2), (double)(containerBounds.height / 2), 0.0D);
                    UIHelper.renderCenteredWrappedCenterAlignText(renderStack,
                            (new TextComponent("Unlock Prestige Powers by reaching level 100 and defeating the Herald!")).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.WHITE)),
                            containerBounds.width / 2,
                            0);

                    RenderSystem.m_69482_();
                }
            }
        }
        renderStack.m_85849_();
    }

    @Override
    public void update() {
        this.skillWidgets.clear();
        this.groupWidgets.clear();
        this.headerWidgets.clear();

        int vaultLevel = SidedHelper.getVaultLevel(Minecraft.m_91087_().f_91074_);
        // Without the unlock condition, no power widgets or headers exist, so the map stays empty.
        if (vaultLevel >= 100 && ClientGreedData.isCompletedHerald()) {
            PrestigeTree skillTree = this.parentScreen.getSkillTree();
            // Each style key is treated as a skill id in the prestige tree.
            this.getStyles().forEach((skillName, style) -> this.initSkillWidget(skillTree, skillName, style, this.skillWidgets, this.groupWidgets));

            for (PrestigeHeaderStyle headerStyle : ModConfigs.PRESTIGE_POWERS_GUI.getHeaders()) {
                this.headerWidgets.add(new PrestigeHeaderWidget(headerStyle));
            }
        } else {
            this.skillWidgets.clear();
            this.groupWidgets.clear();
        }

        // Passing false keeps any viewport already saved for this class instead of recentring.
        loadViewportTransforms(false);
    }

    @Override
    protected HashMap<String, SkillStyle> getStyles() {
        // The keys of this map decide which skills update() tries to show.
        return ModConfigs.PRESTIGE_POWERS_GUI.getStyles();
    }
}
