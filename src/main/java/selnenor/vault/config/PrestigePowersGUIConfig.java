package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.SkillStyle;

import java.util.HashMap;

public class PrestigePowersGUIConfig extends Config {
   @Expose
   private HashMap<String, SkillStyle> styles;

   public String getName() {
      return "prestige_powers_gui_styles";
   }

   /**
    * Returns the backing map itself, so changes made by callers show up in this config.
    */
   public HashMap<String, SkillStyle> getStyles() {
      return this.styles;
   }

   protected void reset() {
      this.styles = new HashMap<>();
   }
}
