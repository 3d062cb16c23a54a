/*
 * Tracks which keys the player has seen, using a set seeded by the server. Before the first
 * receive, and after clear, isNew is false for every key and markSeen does nothing, so nothing is
 * flagged or sent while the set is unknown.
 */
package selnenor.vault.client.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundSeenMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ClientSeenData {
   private static final Set<String> SEEN = new HashSet<>();
   private static boolean received;

   private ClientSeenData() {
   }

   public static void receive(Set<String> seenKeys) {
      SEEN.clear();
      SEEN.addAll(seenKeys);
      received = true;
   }

   public static boolean hasReceived() {
      return received;
   }

   public static boolean isNew(String key) {
      return received && !SEEN.contains(key);
   }

   public static void markSeen(String key) {
      // SEEN.add returns false for a key already present, so a key is sent at most once until the
      // set is replaced.
      if (received && SEEN.add(key)) {
         ModNetwork.sendToServer(new ServerboundSeenMessage(List.of(key)));
      }
   }

   public static void clear() {
      SEEN.clear();
      received = false;
   }
}
