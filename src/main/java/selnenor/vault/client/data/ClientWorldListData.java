/*
 * Caches the dimension ids the server sent; each receive replaces the whole list.
 */
package selnenor.vault.client.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class ClientWorldListData {
   /**
    * The dimensions the server runs, by id, as last sent.
    */
   private static final List<ResourceLocation> worlds = new ArrayList<>();

   public static void receive(List<ResourceLocation> worlds) {
      ClientWorldListData.worlds.clear();
      ClientWorldListData.worlds.addAll(worlds);
   }

   public static List<ResourceLocation> getWorlds() {
      // Returns an unmodifiable snapshot, so a later receive does not change a list already handed
      // out.
      return List.copyOf(worlds);
   }
}
