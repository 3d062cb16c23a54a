package selnenor.vault.client.data;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public class ClientEternalData {
   /**
    * The player's eternals, as the saved NBT of the server's copy; empty until the first update.
    */
   private static CompoundTag data = new CompoundTag();
   /**
    * The eternal out in the world now, or null for none.
    */
   @Nullable
   private static UUID active = null;

   public static void receive(CompoundTag data) {
      ClientEternalData.data = data;
   }

   public static CompoundTag getData() {
      return data;
   }

   public static void setActive(@Nullable UUID eternalId) {
      active = eternalId;
   }

   @Nullable
   public static UUID getActive() {
      return active;
   }
}
