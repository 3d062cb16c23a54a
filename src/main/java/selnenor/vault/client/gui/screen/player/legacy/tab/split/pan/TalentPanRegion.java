/*
 * Builds one TalentWidget for each talents GUI style whose id the tree resolves to a TieredSkill.
 * After the base rebuild, it adds a group box for each GroupedSkill of the tree, around the
 * widgets whose parent it is.
 */
package selnenor.vault.client.gui.screen.player.legacy.tab.split.pan;

import selnenor.vault.client.gui.screen.player.SkillTreePreview;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.dialog.SkillDialog;
import selnenor.vault.client.gui.screen.player.legacy.widget.SkillWidget;
import selnenor.vault.client.gui.screen.player.legacy.widget.TalentGroupWidget;
import selnenor.vault.client.gui.screen.player.legacy.widget.TalentWidget;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.GroupedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.TalentTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;

/**
 * The talent tree: one widget per styled talent, and a box around the talents of each group.
 */
public class TalentPanRegion extends SkillPanRegion<TalentTree, Screen, TalentWidget> {
    private final Supplier<TalentTree> skillTree;

    public TalentPanRegion(Screen parentScreen, Supplier<TalentTree> skillTree, @Nullable SkillTreePreview preview) {
        this(parentScreen, skillTree, preview, null);
    }

    public TalentPanRegion(Screen parentScreen, Supplier<TalentTree> skillTree, @Nullable SkillTreePreview preview,
                           @Nullable SkillDialog<TalentTree, Screen> dialog) {
        super(parentScreen, new TextComponent("Talents Tab"), dialog);
        this.skillTree = skillTree;
        this.setPreview(preview);
        // update reads both the tree supplier and the preview, so it runs last.
        this.update();
    }

    @Override
    protected HashMap<String, SkillStyle> getStyles() {
        return ModConfigs.TALENTS_GUI.getStyles();
    }

    @Override
    protected void initSkillWidget(TalentTree skillTree, String skillName, SkillStyle style, Map<String, TalentWidget> widgets, List<TalentGroupWidget> groups) {
        // Any other id in the style map is skipped, leaving no widget and no arrows for it.
        if (skillTree.getForId(skillName).orElse(null) instanceof TieredSkill tiered) {
            widgets.put(skillName, new TalentWidget(tiered, skillTree, style));
        }
    }

    @Override
    public void update() {
        // Fetched once so the widgets and the group boxes come from the same tree object.
        TalentTree tree = this.skillTree.get();
        this.buildWidgets(tree);
        // One box per group, around the widgets of the talents it holds.
        tree.iterate(GroupedSkill.class, group -> {
            List<SkillWidget<?>> members = new ArrayList<>();
            for (TalentWidget widget : this.skillWidgets.values()) {
                // Parents are compared by identity, so only widgets whose parent is this very
                // group object count.
                if (widget.getSkill().getParent() == group) {
                    members.add(widget);
                }
            }
            // A group with no styled talents gets no box; boxes are added after buildWidgets has
            // cleared the list, so they do not pile up across updates.
            if (!members.isEmpty()) {
                this.groupWidgets.add(new TalentGroupWidget(group, members));
            }
        });
    }
}
