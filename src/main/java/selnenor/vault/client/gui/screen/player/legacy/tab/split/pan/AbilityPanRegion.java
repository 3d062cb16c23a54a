/*
 * Turns the abilities GUI config into one node per specialization, keeping only ids the tree
 * resolves to a TieredSkill under a SpecializedSkill. getStyles flattens the per-ability style
 * maps in order and records each ability's first specialization as a primary. The base
 * buildWidgets calls getStyles before it creates any widget, so the primaries set is current when
 * initSkillWidget sizes each node. update rebuilds everything from the tree supplier.
 */
package selnenor.vault.client.gui.screen.player.legacy.tab.split.pan;

import selnenor.vault.client.atlas.ITextureAtlas;
import selnenor.vault.client.gui.screen.player.SkillTreePreview;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.dialog.SkillDialog;
import selnenor.vault.client.gui.screen.player.legacy.widget.SkillWidget;
import selnenor.vault.client.gui.screen.player.legacy.widget.TalentGroupWidget;
import selnenor.vault.config.AbilitiesGUIConfig;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;

/**
 * The ability tree: one node per specialization of each ability, placed by the abilities GUI
 * styles. The first specialization of an ability (its primary) is the larger node, 34 by 26; the
 * others are 22 by 22.
 */
public class AbilityPanRegion extends SkillPanRegion<AbilityTree, Screen, AbilityPanRegion.AbilityNodeWidget> {
    public static final int PRIMARY_WIDTH = 34;
    public static final int PRIMARY_HEIGHT = 26;
    public static final int SPECIALIZATION_SIZE = 22;

    private final Supplier<AbilityTree> skillTree;
    /**
     * Refilled on every getStyles call; initSkillWidget and isPrimary read it, so it reflects the
     * most recent build.
     */
    private final Set<String> primaries = new HashSet<>();

    public AbilityPanRegion(Screen parentScreen, Supplier<AbilityTree> skillTree, @Nullable SkillTreePreview preview) {
        this(parentScreen, skillTree, preview, null);
    }

    public AbilityPanRegion(Screen parentScreen, Supplier<AbilityTree> skillTree, @Nullable SkillTreePreview preview,
                            @Nullable SkillDialog<AbilityTree, Screen> dialog) {
        super(parentScreen, new TextComponent("Abilities Tab"), dialog);
        this.skillTree = skillTree;
        // The preview must be set before update, since buildWidgets hands it to each new widget;
        // update must also follow the skillTree assignment it reads.
        this.setPreview(preview);
        this.update();
    }

    /** Every specialization's style by its id, abilities in configured order. */
    @Override
    protected HashMap<String, SkillStyle> getStyles() {
        HashMap<String, SkillStyle> styles = new LinkedHashMap<>();
        // Cleared first so abilities dropped from the config stop counting as primaries.
        this.primaries.clear();
        for (AbilitiesGUIConfig.AbilityStyle ability : ModConfigs.ABILITIES_GUI.getStyles().values()) {
            boolean first = true;
            for (Map.Entry<String, SkillStyle> specialization : ability.getSpecializationStyles().entrySet()) {
                // If two abilities share a specialization id, the later style replaces the earlier
                // one, but the entry keeps its first position in the LinkedHashMap.
                styles.put(specialization.getKey(), specialization.getValue());
                // Only the first entry of each ability's specialization map, in that map's
                // iteration order, becomes a primary.
                if (first) {
                    this.primaries.add(specialization.getKey());
                    first = false;
                }
            }
        }
        return styles;
    }

    @Override
    protected void initSkillWidget(AbilityTree skillTree, String skillName, SkillStyle style, Map<String, AbilityNodeWidget> widgets, List<TalentGroupWidget> groups) {
        // Ids the tree lacks, or whose skill is not a TieredSkill with a SpecializedSkill parent,
        // get no widget and so no arrows.
        if (skillTree.getForId(skillName).orElse(null) instanceof TieredSkill specialization && specialization.getParent() instanceof SpecializedSkill) {
            widgets.put(skillName, new AbilityNodeWidget(specialization, skillTree, style, this.primaries.contains(skillName)));
        }
    }

    @Override
    public void update() {
        this.buildWidgets(this.skillTree.get());
    }

    public boolean isPrimary(String specializationId) {
        return this.primaries.contains(specializationId);
    }

    /** One specialization of an ability; primaries are wider than they are tall. */
    public static class AbilityNodeWidget extends SkillWidget<AbilityTree> {
        private final boolean primary;

        public AbilityNodeWidget(TieredSkill specialization, AbilityTree tree, SkillStyle style, boolean primary) {
            super(tree, new TextComponent("the_vault.widgets.ability"), specialization, style);
            this.primary = primary;
            this.f_93618_ = primary ? PRIMARY_WIDTH : SPECIALIZATION_SIZE;
            this.f_93619_ = primary ? PRIMARY_HEIGHT : SPECIALIZATION_SIZE;
        }

        public boolean isPrimary() {
            return this.primary;
        }

        @Override
        protected ITextureAtlas getIconTextureAtlas() {
            return ModTextureAtlases.ABILITIES.get();
        }

        @Override
        public Rectangle getClickableBounds() {
            // Centred on (f_93620_, f_93621_): a primary at (100, 50) gives x 83, y 37, 34 by 26,
            // and a specialization there gives 89, 39, 22 by 22.
            return new Rectangle(this.f_93620_ - this.f_93618_ / 2, this.f_93621_ - this.f_93619_ / 2, this.f_93618_, this.f_93619_);
        }
    }
}
