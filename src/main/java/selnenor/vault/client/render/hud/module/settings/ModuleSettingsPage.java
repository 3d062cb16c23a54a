/*
 * Holds one settings page: a key, a display name and its settings list in final fields, with
 * accessors generated by Lombok's @Getter. The list reference is stored as given, not copied.
 */
package selnenor.vault.client.render.hud.module.settings;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.chat.Component;

@Getter
public class ModuleSettingsPage {
   private final String key;
   private final Component displayName;
   private final List<ModuleSetting> settings;

   public ModuleSettingsPage(String key, Component displayName, List<ModuleSetting> settings) {
      this.key = key;
      this.displayName = displayName;
      this.settings = settings;
   }
}
