/*
 * Sends personal vault entries keyed by UUID to the client, which merges them into
 * PersonalVaultData.CLIENT. Each entry is written as its id followed by a tag from writeNbt.
 * decode turns each tag back into a fresh Entry through readNbt, reading in the same order.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.PersonalVaultData;
import selnenor.vault.world.data.PersonalVaultData.Entry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent.Context;

public class UpdatePersonalVaultDataMessage {
   private final Map<UUID, Entry> entries;

   public UpdatePersonalVaultDataMessage(Map<UUID, Entry> entries) {
      this.entries = entries;
   }

   public static void encode(UpdatePersonalVaultDataMessage msg, FriendlyByteBuf buf) {
      buf.m_130130_(msg.entries.size());
      msg.entries.forEach((id, entry) -> {
         buf.m_130077_(id);
         // writeNbt returns an Optional. When it is empty, an empty tag is sent so that every id
         // still has a tag after it and decode stays aligned; decode then calls readNbt on that
         // empty tag.
         CompoundTag nbt = entry.writeNbt().orElse(new CompoundTag());
         buf.m_130079_(nbt);
      });
   }

   public static UpdatePersonalVaultDataMessage decode(FriendlyByteBuf buf) {
      int size = buf.m_130242_();
      Map<UUID, Entry> entries = new HashMap<>();

      for (int i = 0; i < size; i++) {
         UUID id = buf.m_130259_();
         CompoundTag nbt = buf.m_130260_();
         // A new Entry is created for each id and filled from its own tag.
         Entry entry = new Entry();
         entry.readNbt(nbt);
         entries.put(id, entry);
      }

      return new UpdatePersonalVaultDataMessage(entries);
   }

   public static void handle(UpdatePersonalVaultDataMessage msg, Supplier<Context> ctx) {
      // handle only queues apply, so the client map is changed on the game thread.
      ctx.get().enqueueWork(() -> apply(msg));
      ctx.get().setPacketHandled(true);
   }

   /**
    * This method is marked client-only, and handle reaches it only through the queued lambda.
    */
   @OnlyIn(Dist.CLIENT)
   private static void apply(UpdatePersonalVaultDataMessage msg) {
      // The entries are merged: ids in the message overwrite existing ones, and all other client
      // entries remain.
      PersonalVaultData.CLIENT.putAll(msg.entries);
   }
}
