package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.SkillFrame;
import selnenor.vault.config.entry.SkillStyle;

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
        // The default ability's place and icon.
        AbilityStyle dash = new AbilityStyle(0, 0, VaultMod.id("gui/abilities/dash"));
        dash.getSpecializationStyles().put("Dash_Base", new SkillStyle(0, 0, VaultMod.id("gui/abilities/dash")));
        this.styles.put("Dash", dash);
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
