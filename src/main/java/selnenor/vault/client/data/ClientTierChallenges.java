/*
 * Holds the latest tier challenge rows, the number of core rows required, and the tiers whose
 * crates have been claimed; each message replaces all three together. The immutable copies keep
 * later changes to the message's collections out of this state, and they reject null elements.
 */
package selnenor.vault.client.data;

import selnenor.vault.network.message.greed.ClientboundTierChallengesMessage;
import selnenor.vault.network.message.greed.ClientboundTierChallengesMessage.Row;

import java.util.List;
import java.util.Set;

public final class ClientTierChallenges {
   private static List<Row> rows = List.of();
   /**
    * This value is used until the first message arrives.
    */
   private static int coreRowsRequired = 3;
   private static Set<Integer> claimedTierCrates = Set.of();

   private ClientTierChallenges() {
   }

   public static void receive(ClientboundTierChallengesMessage message) {
      rows = List.copyOf(message.rows());
      coreRowsRequired = message.coreRowsRequired();
      claimedTierCrates = Set.copyOf(message.claimedTierCrates());
   }

   public static int coreRowsRequired() {
      return coreRowsRequired;
   }

   public static boolean hasClaimedTierCrate(int tier) {
      return claimedTierCrates.contains(tier);
   }

   public static List<Row> rowsAtTier(int tier) {
      // Scans every row on each call and returns an empty list for a tier with no rows.
      return rows.stream().filter(row -> row.tier() == tier).toList();
   }
}
