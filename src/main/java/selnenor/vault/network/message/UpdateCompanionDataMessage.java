/*
 * Sends a map of companion data keyed by player UUID to the client, which merges it into
 * PlayerCompanionData.CLIENT. Each entry travels as its UUID followed by the tag from
 * CompanionData.save(). decode rebuilds the entry by constructing a CompanionData with that UUID
 * and loading the tag into it.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerCompanionData;
import selnenor.vault.world.data.PlayerCompanionData.CompanionData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent.Context;

public class UpdateCompanionDataMessage {
   private final Map<UUID, CompanionData> companionData;

   public UpdateCompanionDataMessage(Map<UUID, CompanionData> companionData) {
      this.companionData = companionData;
   }

   public static void encode(UpdateCompanionDataMessage message, FriendlyByteBuf buffer) {
      // The entry count comes first and sets decode's loop bound.
      buffer.m_130130_(message.companionData.size());
      message.companionData.forEach((uuid, data) -> {
         buffer.m_130077_(uuid);
         buffer.m_130079_(data.save());
      });
   }

   public static UpdateCompanionDataMessage decode(FriendlyByteBuf buffer) {
      int size = buffer.m_130242_();
      Map<UUID, CompanionData> companionData = new HashMap<>();

      for (int i = 0; i < size; i++) {
         UUID uuid = buffer.m_130259_();
         // The map key is also passed to the constructor, and load then fills in the rest of the
         // object from the tag.
         CompanionData data = new CompanionData(uuid);
         CompoundTag tag = buffer.m_130260_();
         data.load(tag);
         companionData.put(uuid, data);
      }

      return new UpdateCompanionDataMessage(companionData);
   }

   public static void handle(UpdateCompanionDataMessage message, Supplier<Context> contextSupplier) {
      Context context = contextSupplier.get();
      // putAll merges the received entries. Ids sent here replace existing client entries, and ids
      // not in the message stay untouched.
      context.enqueueWork(() -> PlayerCompanionData.CLIENT.putAll(message.companionData));
      context.setPacketHandled(true);
   }
}
