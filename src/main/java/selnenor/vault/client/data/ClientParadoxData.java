package selnenor.vault.client.data;

import net.minecraft.nbt.CompoundTag;

public class ClientParadoxData {
   /**
    * The player's paradox crystal data, as the saved NBT of the server's copy; empty until the first update.
    */
   private static CompoundTag data = new CompoundTag();

   public static void receive(CompoundTag data) {
      ClientParadoxData.data = data;
   }

   public static CompoundTag getData() {
      return data;
   }
}
