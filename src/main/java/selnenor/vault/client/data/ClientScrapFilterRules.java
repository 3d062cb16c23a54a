/*
 * Keeps the client's scrap filter rules, starting from NOTHING. receive stores rules from the
 * server without sending them back. change stores and sends rules only when they differ from the
 * current ones by equals, so submitting identical rules again causes no network traffic.
 */
package selnenor.vault.client.data;

import selnenor.vault.gear.scrap.ScrapFilterRules;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundScrapFilterRulesMessage;

public final class ClientScrapFilterRules {
   private static ScrapFilterRules rules = ScrapFilterRules.NOTHING;

   private ClientScrapFilterRules() {
   }

   public static ScrapFilterRules get() {
      return rules;
   }

   public static void receive(ScrapFilterRules received) {
      rules = received;
   }

   public static void change(ScrapFilterRules changed) {
      if (!changed.equals(rules)) {
         rules = changed;
         ModNetwork.sendToServer(new ServerboundScrapFilterRulesMessage(changed));
      }
   }
}
