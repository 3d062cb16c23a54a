/*
 * Keeps the client's map from player UUID to the Patreon tier whose aura is shown, and replaces
 * the whole map on each update.
 */
package selnenor.vault.client.data;

import selnenor.vault.www.patreon.PatreonTier;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public final class ClientPatronAuras {
   private static Map<UUID, PatreonTier> auras = Map.of();

   private ClientPatronAuras() {
   }

   public static void replaceAll(Map<UUID, PatreonTier> shownAuras) {
      // Map.copyOf makes an immutable snapshot and rejects null keys or values.
      auras = Map.copyOf(shownAuras);
   }

   @Nullable
   public static PatreonTier get(UUID playerId) {
      return auras.get(playerId);
   }
}
