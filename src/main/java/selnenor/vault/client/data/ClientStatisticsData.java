package selnenor.vault.client.data;

import selnenor.vault.core.vault.influence.VaultGod;

import java.util.EnumMap;
import java.util.Map;

public class ClientStatisticsData {
   /**
    * Reputation per god as last sent by the server; gods not sent count as 0.
    */
   private static final Map<VaultGod, Integer> reputation = new EnumMap<>(VaultGod.class);

   public static int getReputation(VaultGod god) {
      return reputation.getOrDefault(god, 0);
   }

   public static void setReputation(Map<VaultGod, Integer> reputation) {
      ClientStatisticsData.reputation.clear();
      ClientStatisticsData.reputation.putAll(reputation);
   }

   /**
    * The player's vault statistics (runs, kills, loot...) by stat key, as last sent by the server;
    * keys not sent count as 0.
    */
   private static final Map<String, Double> vaultStatistics = new java.util.HashMap<>();

   public static double getVaultStatistic(String key) {
      return vaultStatistics.getOrDefault(key, 0.0);
   }

   public static void setVaultStatistics(Map<String, Double> statistics) {
      vaultStatistics.clear();
      vaultStatistics.putAll(statistics);
   }
}
