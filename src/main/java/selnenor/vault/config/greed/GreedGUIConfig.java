/*
 * Config named "greed/greed_gui_styles" holding a map from string keys to SkillStyle entries;
 * reset leaves the map empty, and getStyles returns the field itself, not a copy.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.config.entry.SkillStyle;

import java.util.HashMap;

public class GreedGUIConfig extends Config {

    @Expose
    private HashMap<String, SkillStyle> styles;

    @Override
    public String getName() {
        return "greed/greed_gui_styles";
    }

    public HashMap<String, SkillStyle> getStyles() {
        return styles;
    }

    @Override
    protected void reset() {
        this.styles = new HashMap<>();
    }
}
