/*
 * Holds the client's unique wardrobe state: the uniques collected, the unique shown in each
 * equipment slot, and a display skin name. receiveSync replaces all three with fresh copies from
 * the message, so later changes to the message do not reach this state. The getters return
 * read-only views of the current collections. These views reflect a later clear, but not a later
 * sync, because a sync swaps in new objects.
 */
package selnenor.vault.client.data;

import selnenor.vault.network.message.UniqueWardrobeSyncMessage;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

public class ClientUniqueWardrobeData {
   private static Set<ResourceLocation> collectedUniques = new HashSet<>();
   private static Map<EquipmentSlot, ResourceLocation> displayedUniques = new EnumMap<>(EquipmentSlot.class);
   private static String displaySkinName = "";

   public static void receiveSync(UniqueWardrobeSyncMessage message) {
      collectedUniques = new HashSet<>(message.collectedUniques());
      // Copying into an EnumMap needs either an EnumMap or a non-empty map; an empty map of any
      // other type throws IllegalArgumentException.
      displayedUniques = new EnumMap<>(message.displayedUniques());
      displaySkinName = message.displaySkinName();
   }

   public static Set<ResourceLocation> getCollectedUniques() {
      return Collections.unmodifiableSet(collectedUniques);
   }

   public static boolean hasCollected(ResourceLocation uniqueKey) {
      return collectedUniques.contains(uniqueKey);
   }

   public static Map<EquipmentSlot, ResourceLocation> getDisplayedUniques() {
      return Collections.unmodifiableMap(displayedUniques);
   }

   public static boolean isDisplayed(ResourceLocation uniqueKey) {
      // Searches the values, so a unique counts as displayed if it is shown in any slot.
      return displayedUniques.containsValue(uniqueKey);
   }

   public static String getDisplaySkinName() {
      return displaySkinName;
   }

   public static void clear() {
      // Empties the current collections in place rather than replacing them, so views handed out
      // earlier become empty too.
      collectedUniques.clear();
      displayedUniques.clear();
      displaySkinName = "";
   }
}
