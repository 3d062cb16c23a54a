/*
 * Keeps the client's copies of what the player has discovered, with one nested holder per
 * category. receiveMessage routes each DiscoveredEntriesMessage by its type to one of five
 * holders. All five keep their set in the shared EntrySet wrapper, which swaps in a fresh
 * immutable copy on each update, so a screen that holds the supplier sees new data without
 * fetching again. WorkbenchCrafts and AlchemyEffects are not fed by receiveMessage; they have
 * their own receive methods and clear and refill mutable collections in place.
 */
package selnenor.vault.client.data;

import selnenor.vault.VaultMod;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.network.message.transmog.DiscoveredEntriesMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * What the player has discovered, per category, as last sent by the server. Each message
 * replaces the whole set of its category.
 */
public class ClientDiscoveredEntriesData {

   /**
    * The switch has no default branch, so a message whose type has no case is ignored.
    */
   public static void receiveMessage(DiscoveredEntriesMessage message) {
      switch (message.type()) {
         // Only the models message carries discovery days, so the set and its days are replaced
         // together.
         case MODELS -> Models.receive(message.discoveredEntries(), message.modelDiscoveryDays());
         case TRINKETS -> Trinkets.discovered.set(message.discoveredEntries());
         case ARTIFACTS -> Artifacts.discovered.set(message.discoveredEntries());
         case COMPANION_VARIANTS -> CompanionVariants.unlocked.set(message.discoveredEntries());
         case DECK_RECIPES -> DeckRecipes.discovered.set(message.discoveredEntries());
      }
   }

   /**
    * A set that is replaced as a whole; screens hold it as a supplier, so they always read the
    * latest copy.
    */
   private static final class EntrySet implements Supplier<Set<ResourceLocation>> {
      /**
       * Starts as an empty immutable set, so get never returns null before the first message.
       */
      private Set<ResourceLocation> entries = Set.of();

      void set(Set<ResourceLocation> entries) {
         // Set.copyOf makes an unmodifiable copy: later changes to the message's set do not show
         // here, callers cannot modify it, and a null set or null element throws.
         this.entries = Set.copyOf(entries);
      }

      @Override
      public Set<ResourceLocation> get() {
         return this.entries;
      }
   }

   public static class Models {
      private static final EntrySet discovered = new EntrySet();
      /**
       * The day each model was discovered, when the server sent days.
       */
      private static final Map<ResourceLocation, Integer> discoveryDays = new HashMap<>();

      static void receive(Set<ResourceLocation> entries, Map<ResourceLocation, Integer> days) {
         discovered.set(entries);
         // Days are cleared even when the message has none, so no stale days outlive the set they
         // belonged to.
         discoveryDays.clear();
         if (days != null) {
            discoveryDays.putAll(days);
         }
      }

      public static Set<ResourceLocation> getDiscoveredModels() {
         return discovered.get();
      }

      /**
       * Hands out the holder itself rather than its current set, so the caller sees every later
       * replacement.
       */
      public static Supplier<Set<ResourceLocation>> getObserverModels() {
         return discovered;
      }

      public static Map<ResourceLocation, Integer> getDiscoveryDays() {
         // Returns an unmodifiable snapshot, so callers cannot change the cached days.
         return Map.copyOf(discoveryDays);
      }
   }

   public static class Trinkets {
      private static final EntrySet discovered = new EntrySet();

      public static Supplier<Set<ResourceLocation>> getObserverTrinkets() {
         return discovered;
      }
   }

   public static class Artifacts {
      private static final EntrySet discovered = new EntrySet();

      public static Set<ResourceLocation> getDiscoveredArtifacts() {
         return discovered.get();
      }
   }

   public static class CompanionVariants {
      private static final EntrySet unlocked = new EntrySet();

      /**
       * Variants are sent as mod ids of their type names.
       */
      public static boolean isUnlocked(String variantType) {
         return unlocked.get().contains(VaultMod.id(variantType));
      }
   }

   public static class DeckRecipes {
      private static final EntrySet discovered = new EntrySet();

      public static boolean hasDiscovered(ResourceLocation recipeId) {
         return discovered.get().contains(recipeId);
      }
   }

   public static class WorkbenchCrafts {
      private static final Set<ResourceLocation> discovered = new HashSet<>();

      public static void receive(Set<ResourceLocation> crafts) {
         // Clearing first means crafts missing from the new set are dropped rather than kept from
         // earlier updates.
         discovered.clear();
         discovered.addAll(crafts);
      }

      public static boolean hasDiscovered(ResourceLocation craftId) {
         return discovered.contains(craftId);
      }
   }

   public static class AlchemyEffects {
      private static final Map<PotionEffect, Integer> bestRolls = new HashMap<>();

      public static void receive(Map<PotionEffect, Integer> bestRolls) {
         // Cleared first, so an effect missing from the new map falls back to 0 in getBestRoll.
         AlchemyEffects.bestRolls.clear();
         AlchemyEffects.bestRolls.putAll(bestRolls);
      }

      /**
       * The best recorded roll of the effect; 0 when none was recorded.
       */
      public static int getBestRoll(PotionEffect effect) {
         return bestRolls.getOrDefault(effect, 0);
      }
   }
}
