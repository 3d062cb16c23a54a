/*
 * Unlocks one personal vault slot on the server when the client asks. The handler gets the slot's
 * ring and that ring's required level from config, and compares the level with the player's greed
 * tier. Only then does it ask the player's data entry to unlock the slot. On success it plays a
 * sound and, if the player's open menu is a PersonalVaultContainer, sets that grid slot to
 * ItemStack.f_41583_ and calls m_38946_.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.PersonalVaultContainer;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.PersonalVaultData;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class ServerBoundPersonalVaultUnlockMessage {
   private final int slotIndex;
   private final BlockPos pos;

   public ServerBoundPersonalVaultUnlockMessage(int slotIndex, BlockPos pos) {
      this.slotIndex = slotIndex;
      this.pos = pos;
   }

   /**
    * Slot index first, then position; decode reads them in the same order.
    */
   public static void encode(ServerBoundPersonalVaultUnlockMessage message, FriendlyByteBuf buffer) {
      buffer.writeInt(message.slotIndex);
      buffer.m_130064_(message.pos);
   }

   public static ServerBoundPersonalVaultUnlockMessage decode(FriendlyByteBuf buffer) {
      return new ServerBoundPersonalVaultUnlockMessage(buffer.readInt(), buffer.m_130135_());
   }

   public static void handle(ServerBoundPersonalVaultUnlockMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         ServerPlayer player = context.getSender();
         if (player != null) {
            int slotId = message.slotIndex;
            // The data entry is looked up by the player's m_142081_ result.
            PersonalVaultData.Entry dataEntry = PersonalVaultData.getEntry(player.m_142081_());
            int ring = PersonalVaultData.Entry.getRing(slotId);
            // Slots in ring 0 or below are never unlocked through this message; the request ends
            // silently.
            if (ring > 0) {
               int requiredLevel = ModConfigs.PERSONAL_VAULT.getRingRequiredLevel(ring);
               int greedTier = PlayerGreedTreeData.get(player.m_183503_()).getGreedTier(player);
               // For example, if ring 2 needs level 5, a player at greed tier 4 gets nothing, and
               // one at tier 5 proceeds.
               if (greedTier >= requiredLevel) {
                  // The sound and menu update happen only when unlockSlot returns true.
                  if (dataEntry.unlockSlot(slotId)) {
                     player.m_6330_(SoundEvents.f_11871_, SoundSource.BLOCKS, 0.5F, 1.0F);
                     AbstractContainerMenu openMenu = player.f_36096_;
                     // If the player has closed or switched menus, only the stored data changes.
                     if (openMenu instanceof PersonalVaultContainer container) {
                        container.getGridInventory().m_6836_(slotId, ItemStack.f_41583_);
                        container.m_38946_();
                     }
                  }
               }
            }
         }
      });
      context.setPacketHandled(true);
   }
}
