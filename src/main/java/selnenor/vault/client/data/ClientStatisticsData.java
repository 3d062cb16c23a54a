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
}
