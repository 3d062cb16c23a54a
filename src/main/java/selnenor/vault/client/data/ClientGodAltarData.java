package selnenor.vault.client.data;

import net.minecraft.nbt.CompoundTag;

public class ClientGodAltarData {
   /**
    * The player's god altar tasks, as the saved NBT of the server's copy; empty until the first update.
    */
   private static CompoundTag data = new CompoundTag();

   public static void receive(CompoundTag data) {
      ClientGodAltarData.data = data;
   }

   public static CompoundTag getData() {
      return data;
   }
}
