/*
 * Carries an entity's target scale and transition duration to the client, where the handler finds
 * the entity in the client player's level and passes both values to its ENTITY_SCALE capability's
 * setScale. The encode and decode methods must keep the same field order: int, float, int.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModCapabilities;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public class ScaleDataSyncMessage {
   private int entityId;
   private float targetScale;
   private int transitionDuration;

   /**
    * Used only by decode, which fills the fields directly after construction.
    */
   public ScaleDataSyncMessage() {
   }

   public ScaleDataSyncMessage(int entityId, float targetScale, int transitionDuration) {
      this.entityId = entityId;
      this.targetScale = targetScale;
      this.transitionDuration = transitionDuration;
   }

   public ScaleDataSyncMessage(Entity entity, float targetScale, int transitionDuration) {
      // Takes the id from the entity's m_142049_ result, so both constructors end with the same
      // three fields.
      this(entity.m_142049_(), targetScale, transitionDuration);
   }

   public static void encode(ScaleDataSyncMessage msg, FriendlyByteBuf buffer) {
      buffer.writeInt(msg.entityId);
      buffer.writeFloat(msg.targetScale);
      buffer.writeInt(msg.transitionDuration);
   }

   public static ScaleDataSyncMessage decode(FriendlyByteBuf buffer) {
      ScaleDataSyncMessage message = new ScaleDataSyncMessage();
      message.entityId = buffer.readInt();
      message.targetScale = buffer.readFloat();
      message.transitionDuration = buffer.readInt();
      return message;
   }

   public static void handle(ScaleDataSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      // The lookup and setScale run inside enqueueWork rather than directly in the handler.
      context.enqueueWork(() -> {
         Level world = Minecraft.m_91087_().f_91074_.f_19853_;
         Entity entity = world.m_6815_(message.entityId);
         // If the id has no entity in the client level, or the entity lacks the capability, the
         // message is dropped with no effect.
         if (entity != null) {
            entity.getCapability(ModCapabilities.ENTITY_SCALE)
               .ifPresent(scaleData -> scaleData.setScale(message.targetScale, message.transitionDuration));
         }
      });
      // Set before the queued work runs, so the packet counts as handled even when the entity is
      // missing.
      context.setPacketHandled(true);
   }
}
