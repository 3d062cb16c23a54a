/*
 * Holds skill styles keyed by string and a list of header styles for the prestige tree screen.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.PrestigeHeaderStyle;
import selnenor.vault.config.entry.SkillStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrestigePowersGUIConfig extends Config {
   @Expose
   private HashMap<String, SkillStyle> styles;
   /**
    * Header bars drawn over the prestige tree; absent from older files.
    */
   @Expose
   private List<PrestigeHeaderStyle> headers;

   public String getName() {
      return "prestige_powers_gui_styles";
   }

   public HashMap<String, SkillStyle> getStyles() {
      return this.styles;
   }

   public List<PrestigeHeaderStyle> getHeaders() {
      // Null is turned into an immutable empty list, so callers can iterate without a check but
      // must not add to the result.
      return this.headers == null ? List.of() : this.headers;
   }

   protected void reset() {
      this.styles = new HashMap<>();
      this.headers = new ArrayList<>();
   }
}
