package selnenor.vault.client.data;

import net.minecraft.nbt.CompoundTag;

public class ClientAchievementData {
   /**
    * The player's achievement progress, as the saved NBT of the server's copy; empty until the first update.
    */
   private static CompoundTag data = new CompoundTag();

   public static void receive(CompoundTag data) {
      ClientAchievementData.data = data;
   }

   public static CompoundTag getData() {
      return data;
   }
}
