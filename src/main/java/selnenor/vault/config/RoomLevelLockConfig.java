/*
 * Blocks listed rooms below a given vault level, keyed by the level from which each room list
 * becomes allowed.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.minecraft.resources.ResourceLocation;

public class RoomLevelLockConfig extends Config {
   @Expose
   private Map<Integer, List<ResourceLocation>> levelBlacklist = new HashMap<>();

   public String getName() {
      return "gen/room_level_lock";
   }

   public boolean isAllowed(ResourceLocation roomId, int level) {
      for (Entry<Integer, List<ResourceLocation>> entry : this.levelBlacklist.entrySet()) {
         // A room is refused if any entry with a key above the level lists it; with the default
         // entry, raid1 is refused at level 49 and allowed at 50.
         if (level < entry.getKey() && entry.getValue().contains(roomId)) {
            return false;
         }
      }

      return true;
   }

   public Map<Integer, List<ResourceLocation>> getLevelBlacklist() {
      return this.levelBlacklist;
   }

   protected void reset() {
      // Clears the existing map rather than replacing it, so anyone holding getLevelBlacklist's
      // map sees the reset.
      this.levelBlacklist.clear();
      this.levelBlacklist.put(50, List.of(VaultMod.id("vault/rooms/challenge/raid1")));
   }
}
