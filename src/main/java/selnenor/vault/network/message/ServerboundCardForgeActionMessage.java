/*
 * Forwards one card forge action to the sender's open CardForgeMenu, with a string argument, an
 * index and a shift flag. As with the binder message, handle checks on the main thread that the
 * open menu is a CardForgeMenu with the same container id before calling its handle method.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.CardForgeMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundCardForgeActionMessage(int containerId, CardForgeMenu.Action action, String argument, int index, boolean shift) {
   /**
    * encode and decode both pass 128 directly rather than this constant; the two calls must stay
    * equal.
    */
   private static final int MAX_ARGUMENT_LENGTH = 128;

   public static void encode(ServerboundCardForgeActionMessage message, FriendlyByteBuf buffer) {
      buffer.m_130130_(message.containerId);
      buffer.m_130068_(message.action);
      // The string is written with the same 128 limit that decode reads it with.
      buffer.m_130072_(message.argument, 128);
      buffer.m_130130_(message.index);
      buffer.writeBoolean(message.shift);
   }

   public static ServerboundCardForgeActionMessage decode(FriendlyByteBuf buffer) {
      return new ServerboundCardForgeActionMessage(
         buffer.m_130242_(),
         buffer.m_130066_(CardForgeMenu.Action.class),
         buffer.m_130136_(128),
         buffer.m_130242_(),
         buffer.readBoolean()
      );
   }

   public static void handle(ServerboundCardForgeActionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         ServerPlayer player = context.getSender();
         if (player != null) {
            AbstractContainerMenu menu = player.f_36096_;
            if (menu instanceof CardForgeMenu forge && forge.f_38840_ == message.containerId) {
               // Nothing is sent back from here; any result comes from CardForgeMenu.handle.
               forge.handle(player, message.action, message.argument, message.index, message.shift);
            }
         }
      });
      context.setPacketHandled(true);
   }
}
