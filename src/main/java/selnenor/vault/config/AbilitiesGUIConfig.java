package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.SkillFrame;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SpecializedSkill;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Where each ability sits on the ability screen and the icons of its specializations, keyed by the
 * ability's id.
 */
public class AbilitiesGUIConfig extends Config {

    @Expose
    private LinkedHashMap<String, AbilityStyle> styles;

    @Override
    public String getName() {
        return "abilities_gui_styles";
    }

    @Override
    protected void reset() {
        this.styles = new LinkedHashMap<>();
        // Each ability of the shipped tree in a column of its own, its specializations below it, all with its icon.
        int x = 0;
        for (Skill skill : ModConfigs.ABILITIES.tree.skills) {
            if (skill instanceof SpecializedSkill family) {
                ResourceLocation icon = VaultMod.id("gui/abilities/" + family.getId().toLowerCase());
                AbilityStyle style = new AbilityStyle(x, 0, icon);
                for (int y = 0; y < family.getSpecializations().size(); y++) {
                    style.getSpecializationStyles().put(family.getSpecializations().get(y).getId(), new SkillStyle(x, y * 40, icon));
                }
                this.styles.put(family.getId(), style);
                x += 40;
            }
        }
    }

    /** The backing map itself, in configured order. */
    public LinkedHashMap<String, AbilityStyle> getStyles() {
        return this.styles;
    }

    /** The icon of a specialization, or of an ability itself; null when neither is styled. */
    @Nullable
    public ResourceLocation getIcon(String id) {
        for (AbilityStyle style : this.styles.values()) {
            SkillStyle specialization = style.getSpecializationStyles().get(id);
            if (specialization != null) {
                return specialization.icon;
            }
        }
        AbilityStyle style = this.styles.get(id);
        return style == null ? null : style.icon;
    }

    /**
     * As getIcon, except that an ability without an icon of its own shows its first
     * specialization's icon.
     */
    @Nullable
    public ResourceLocation getIconOrFirst(String id) {
        ResourceLocation icon = this.getIcon(id);
        if (icon != null) {
            return icon;
        }
        AbilityStyle style = this.styles.get(id);
        if (style == null) {
            return null;
        }
        return style.getSpecializationStyles().values().stream()
            .map(specialization -> specialization.icon)
            .filter(java.util.Objects::nonNull)
            .findFirst()
            .orElse(null);
    }

    /** An ability's place and icon, plus the styles of its specializations by their ids. */
    public static class AbilityStyle extends SkillStyle {
        @Expose
        private LinkedHashMap<String, SkillStyle> specializationStyles = new LinkedHashMap<>();

        public AbilityStyle(int x, int y, ResourceLocation icon) {
            super(x, y, icon, SkillFrame.SQUARE);
        }

        public Map<String, SkillStyle> getSpecializationStyles() {
            if (this.specializationStyles == null) {
                this.specializationStyles = new LinkedHashMap<>();
            }
            return this.specializationStyles;
        }
    }
}
