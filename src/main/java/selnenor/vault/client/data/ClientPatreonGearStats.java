/*
 * Caches per-gear statistics on the client, keyed by gear UUID, and answers kill and damage-taken
 * lookups for an item stack. apply merges updates into the concurrent map, so entries missing from
 * an update are kept rather than removed.
 */
package selnenor.vault.client.data;

import selnenor.vault.gear.stats.PatreonGearStatHelper;
import selnenor.vault.gear.stats.PatreonGearStats;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;

public final class ClientPatreonGearStats {
   private static final Map<UUID, PatreonGearStats> STATS = new ConcurrentHashMap<>();

   private ClientPatreonGearStats() {
   }

   public static void apply(Map<UUID, PatreonGearStats> update) {
      STATS.putAll(update);
   }

   public static Optional<PatreonGearStats> get(UUID id) {
      return Optional.ofNullable(STATS.get(id));
   }

   /**
    * Gives 0 both when the stack carries no gear id and when no stats are cached yet for that id.
    */
   public static int getKills(ItemStack stack) {
      return PatreonGearStatHelper.getGearId(stack)
         .<Integer>map(id -> get(id).map(PatreonGearStats::getKills).orElse(0))
         .orElse(0);
   }

   /**
    * Uses the same two fallbacks as getKills, with 0.0.
    */
   public static double getDamageTaken(ItemStack stack) {
      return PatreonGearStatHelper.getGearId(stack)
         .<Double>map(id -> get(id).map(PatreonGearStats::getDamageTaken).orElse(0.0))
         .orElse(0.0);
   }
}
