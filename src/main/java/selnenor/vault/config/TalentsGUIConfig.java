package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.SkillStyle;

import java.util.HashMap;

/**
 * Where each talent sits on the talent screen and its icon, keyed by the talent's id.
 */
public class TalentsGUIConfig extends Config {

    @Expose
    private HashMap<String, SkillStyle> styles;

    @Override
    public String getName() {
        return "talents_gui_styles";
    }

    @Override
    protected void reset() {
        this.styles = new HashMap<>();
        // The default talent's place and icon.
        this.styles.put("Stoneskin", new SkillStyle(0, 0, VaultMod.id("gui/skills/stoneskin")));
    }

    /** The backing map itself, so changes made by callers show up in this config. */
    public HashMap<String, SkillStyle> getStyles() {
        return this.styles;
    }
}
