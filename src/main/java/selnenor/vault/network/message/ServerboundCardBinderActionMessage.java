/*
 * Carries one card binder action from the client: a container id, an Action and three numbers
 * whose use depends on the action. encode and decode keep one field order. On the main thread,
 * handle passes the values to the sender's open CardBinderContainer, but only when that menu is
 * the one the message names.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.CardBinderContainer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundCardBinderActionMessage {
   private final int containerId;
   private final ServerboundCardBinderActionMessage.Action action;
   /**
    * A long, unlike the two int arguments, so it is sent at a fixed eight bytes.
    */
   private final long entryId;
   private final int argument;
   private final int secondArgument;

   public ServerboundCardBinderActionMessage(int containerId, ServerboundCardBinderActionMessage.Action action, long entryId, int argument, int secondArgument) {
      this.containerId = containerId;
      this.action = action;
      this.entryId = entryId;
      this.argument = argument;
      this.secondArgument = secondArgument;
   }

   public static void encode(ServerboundCardBinderActionMessage message, FriendlyByteBuf buffer) {
      // The order containerId, action, entryId, argument, secondArgument must match decode
      // exactly.
      buffer.m_130130_(message.containerId);
      buffer.m_130068_(message.action);
      buffer.writeLong(message.entryId);
      buffer.m_130130_(message.argument);
      buffer.m_130130_(message.secondArgument);
   }

   public static ServerboundCardBinderActionMessage decode(FriendlyByteBuf buffer) {
      return new ServerboundCardBinderActionMessage(
         buffer.m_130242_(),
         buffer.m_130066_(ServerboundCardBinderActionMessage.Action.class),
         buffer.readLong(),
         buffer.m_130242_(),
         buffer.m_130242_()
      );
   }

   public static void handle(ServerboundCardBinderActionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         ServerPlayer player = context.getSender();
         if (player != null) {
            AbstractContainerMenu menu = player.f_36096_;
            // If another menu is open, or the open binder's f_38840_ differs from containerId, the
            // action is dropped with no reply.
            if (menu instanceof CardBinderContainer binder && binder.f_38840_ == message.containerId) {
               binder.handleAction(player, message.action, message.entryId, message.argument, message.secondArgument);
            }
         }
      });
      context.setPacketHandled(true);
   }

   /**
    * Names what binder.handleAction should do; that method decides what entryId and the two
    * arguments mean for each action.
    */
   public static enum Action {
      TAKE_TO_CURSOR,
      TAKE_TO_INVENTORY,
      TAKE_TO_DECK,
      DEPOSIT_CURSOR,
      DEPOSIT_SLOT,
      QUICK_OPEN_CURSOR,
      QUICK_OPEN_SLOT,
      RETURN_DECK_CARD,
      SWAP_DECK_CARDS,
      SET_MARKED,
      CLEAR_MARKS,
      JUICE,
      JUICE_ONE,
      UPGRADE_ENTRY,
      UPGRADE_DECK_CARD,
      UPGRADE_SLOT_CARD,
      WEAR_CARRIED_DECK;
   }
}
