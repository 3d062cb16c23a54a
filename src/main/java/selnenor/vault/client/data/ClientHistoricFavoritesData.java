package selnenor.vault.client.data;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ClientHistoricFavoritesData {
   /**
    * The ids of the vault runs the player pinned, as last sent by the server.
    */
   private static final Set<UUID> favorites = new HashSet<>();
   /**
    * Counts the updates received, so screens can tell when their cached lists are stale.
    */
   private static int revision = 0;

   public static boolean isFavorite(UUID vaultId) {
      return favorites.contains(vaultId);
   }

   public static int getRevision() {
      return revision;
   }

   public static void receive(Set<UUID> favorites) {
      ClientHistoricFavoritesData.favorites.clear();
      ClientHistoricFavoritesData.favorites.addAll(favorites);
      revision++;
   }
}
