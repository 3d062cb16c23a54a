package selnenor.vault.client.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class ClientPlayerSnapshots {
   /**
    * The last snapshot received of each player (name, gear and stats as NBT), by player id.
    */
   private static final Map<UUID, CompoundTag> snapshots = new HashMap<>();

   public static void receive(UUID playerId, CompoundTag snapshot) {
      snapshots.put(playerId, snapshot);
   }

   public static Optional<CompoundTag> get(UUID playerId) {
      return Optional.ofNullable(snapshots.get(playerId));
   }
}
