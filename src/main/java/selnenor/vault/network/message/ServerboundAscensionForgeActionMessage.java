/*
 * Sends one Ascension Forge button action from client to server as an action plus an int. The
 * static factories fix what the int means for each action: a tab ordinal, an artifact order, a
 * transmog listing index, 1 or 0 for showing the rank, and 0 for actions that need no value. The
 * server handler runs only when the sender's open menu is an AscensionForgeContainer that passes
 * m_6875_, then dispatches on the action to the matching container method.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.AscensionForgeContainer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundAscensionForgeActionMessage(ServerboundAscensionForgeActionMessage.Action action, int value) {
   public static ServerboundAscensionForgeActionMessage showTab(AscensionForgeContainer.Tab tab) {
      // Sends the tab's ordinal, so client and server must list AscensionForgeContainer.Tab in the
      // same order.
      return new ServerboundAscensionForgeActionMessage(ServerboundAscensionForgeActionMessage.Action.SHOW_TAB, tab.ordinal());
   }

   public static ServerboundAscensionForgeActionMessage reroll() {
      return new ServerboundAscensionForgeActionMessage(ServerboundAscensionForgeActionMessage.Action.REROLL, 0);
   }

   public static ServerboundAscensionForgeActionMessage forgeArtifact(int order) {
      return new ServerboundAscensionForgeActionMessage(ServerboundAscensionForgeActionMessage.Action.FORGE_ARTIFACT, order);
   }

   public static ServerboundAscensionForgeActionMessage burnCarried() {
      return new ServerboundAscensionForgeActionMessage(ServerboundAscensionForgeActionMessage.Action.BURN_CARRIED, 0);
   }

   public static ServerboundAscensionForgeActionMessage forgeTransmog(int listingIndex) {
      return new ServerboundAscensionForgeActionMessage(ServerboundAscensionForgeActionMessage.Action.FORGE_TRANSMOG, listingIndex);
   }

   public static ServerboundAscensionForgeActionMessage ascend() {
      return new ServerboundAscensionForgeActionMessage(ServerboundAscensionForgeActionMessage.Action.ASCEND, 0);
   }

   public static ServerboundAscensionForgeActionMessage showRank(boolean shown) {
      // The boolean travels as 1 or 0; the handler treats any nonzero value as true.
      return new ServerboundAscensionForgeActionMessage(ServerboundAscensionForgeActionMessage.Action.SHOW_RANK, shown ? 1 : 0);
   }

   public static void encode(ServerboundAscensionForgeActionMessage msg, FriendlyByteBuf buffer) {
      // The action goes through m_130068_ and the value through m_130130_; decode reads them back
      // in that order with m_130066_ and m_130242_.
      buffer.m_130068_(msg.action);
      buffer.m_130130_(msg.value);
   }

   public static ServerboundAscensionForgeActionMessage decode(FriendlyByteBuf buffer) {
      return new ServerboundAscensionForgeActionMessage(buffer.m_130066_(ServerboundAscensionForgeActionMessage.Action.class), buffer.m_130242_());
   }

   public static void handle(ServerboundAscensionForgeActionMessage msg, Supplier<NetworkEvent.Context> ctx) {
      NetworkEvent.Context context = ctx.get();
      context.enqueueWork(() -> {
         ServerPlayer player = context.getSender();
         if (player != null) {
            AbstractContainerMenu openMenu = player.f_36096_;
            // Both the menu type and the m_6875_ check must pass, or every action is ignored.
            if (openMenu instanceof AscensionForgeContainer forge && forge.m_6875_(player)) {
               switch (msg.action) {
                  case SHOW_TAB:
                     AscensionForgeContainer.Tab[] tabs = AscensionForgeContainer.Tab.values();
                     // The ordinal is range-checked here, so -1, or any value at or past
                     // tabs.length, does nothing instead of indexing out of the array.
                     if (msg.value >= 0 && msg.value < tabs.length) {
                        forge.showTab(tabs[msg.value]);
                     }
                     break;
                  case REROLL:
                     forge.reroll(player);
                     break;
                  case FORGE_ARTIFACT:
                     // The artifact order is passed on unchecked; any bounds check is left to the
                     // container.
                     forge.forgeArtifact(player, msg.value);
                     break;
                  case BURN_CARRIED:
                     forge.burnCarried(player);
                     break;
                  case FORGE_TRANSMOG:
                     // The listing index is also passed on unchecked.
                     forge.forgeTransmog(player, msg.value);
                     break;
                  case ASCEND:
                     forge.ascend(player);
                     break;
                  case SHOW_RANK:
                     // Any nonzero value shows the rank, and 0 hides it.
                     forge.showRank(player, msg.value != 0);
               }
            }
         }
      });
      context.setPacketHandled(true);
   }

   /**
    * Each constant has one factory above and one case in the handler's switch.
    */
   public static enum Action {
      SHOW_TAB,
      REROLL,
      FORGE_ARTIFACT,
      BURN_CARRIED,
      FORGE_TRANSMOG,
      ASCEND,
      SHOW_RANK;
   }
}
