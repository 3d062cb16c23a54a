/*
 * Sets the skin name on a companion the sending player carries. The name is bounded at
 * Short.MAX_VALUE on both sides. handle finds the player's first CompanionItem and, if the player
 * owns it, writes the skin name onto it.
 */
package selnenor.vault.network.message;

import selnenor.vault.VaultMod;
import selnenor.vault.item.CompanionItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundCompanionSkinChangeMessage {

   private final String newSkinName;

   public ServerboundCompanionSkinChangeMessage(String newSkinName) {
      this.newSkinName = newSkinName;
   }

   public static void encode(ServerboundCompanionSkinChangeMessage message, FriendlyByteBuf buffer) {
      buffer.m_130072_(message.newSkinName, Short.MAX_VALUE);
   }

   public static ServerboundCompanionSkinChangeMessage decode(FriendlyByteBuf buffer) {
      return new ServerboundCompanionSkinChangeMessage(
               buffer.m_130136_(Short.MAX_VALUE)
      );
   }

   public static void handle(ServerboundCompanionSkinChangeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      // Logged on the network thread before any checks, so rejected requests are logged too.
      VaultMod.LOGGER.info(message.newSkinName);
      context.enqueueWork(() -> {
         ServerPlayer player = context.getSender();
         if (player != null) {

            // Only the first companion found is changed; any other companion the player carries
            // keeps its skin.
            ItemStack companionStack = findCompanionInInventory(player);

            if (!companionStack.m_41619_() && CompanionItem.isOwner(companionStack, player)) {
               CompanionItem.setSkinName(companionStack, message.newSkinName);

               player.f_36095_.m_38946_();
            }
         }
      });
      context.setPacketHandled(true);
   }

   /**
    * Checks the main hand, then the off hand, then inventory slots from index 0 upward, and
    * returns the first CompanionItem stack itself. If none is found it returns ItemStack.f_41583_.
    */
   private static ItemStack findCompanionInInventory(ServerPlayer player) {

      ItemStack mainHand = player.m_21205_();
      if (mainHand.m_41720_() instanceof CompanionItem) {
         return mainHand;
      }

      ItemStack offHand = player.m_21206_();
      if (offHand.m_41720_() instanceof CompanionItem) {
         return offHand;
      }

      for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
         ItemStack stack = player.m_150109_().m_8020_(i);
         if (stack.m_41720_() instanceof CompanionItem) {
            return stack;
         }
      }

      return ItemStack.f_41583_;
   }
}
