/*
 * Releases the companion stored in a Companion Home at a given position. handle acts on the server
 * thread, and only if the sender's open CompanionHomeContainer is for that same position, the
 * block entity there is a CompanionHomeTileEntity holding a CompanionItem, and the sender owns it.
 * It then spawns a ReleasingCompanionEntity on top of the block, facing the block's way and
 * carrying the companion's data. Finally it plays a sound at the player and empties the home.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.CompanionHomeBlock;
import selnenor.vault.block.entity.CompanionHomeTileEntity;
import selnenor.vault.container.CompanionHomeContainer;
import selnenor.vault.entity.entity.ReleasingCompanionEntity;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionPetManager;
import selnenor.vault.item.CompanionSeries;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundCompanionReleaseMessage {

   private final BlockPos pos;

   public ServerboundCompanionReleaseMessage(BlockPos pos) {
      this.pos = pos;
   }

   public static void encode(ServerboundCompanionReleaseMessage message, FriendlyByteBuf buffer) {
      buffer.m_130064_(message.pos);
   }

   public static ServerboundCompanionReleaseMessage decode(FriendlyByteBuf buffer) {
      return new ServerboundCompanionReleaseMessage(buffer.m_130135_());
   }

   public static void handle(ServerboundCompanionReleaseMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         ServerPlayer player = context.getSender();
         if (player == null) return;

         AbstractContainerMenu menu = player.f_36096_;
         if (menu instanceof CompanionHomeContainer container) {
            // The position comes from the client, so it must match the open container's own
            // position before the world is read.
            if (!container.getPos().equals(message.pos)) return;

            BlockEntity be = player.f_19853_.m_7702_(message.pos);
            if (be instanceof CompanionHomeTileEntity home) {
               ItemStack companionStack = home.getCompanion();

               // Nothing happens if m_41619_ reports true for the stored stack or if its item is
               // not a CompanionItem.
               if (companionStack.m_41619_() || !(companionStack.m_41720_() instanceof CompanionItem)) {
                  return;
               }

               if (!CompanionItem.isOwner(companionStack, player)) return;

               ReleasingCompanionEntity releaseEntity = new ReleasingCompanionEntity(
                       ModEntities.RELEASING_COMPANION, player.f_19853_);

               Direction direction = home.m_58900_().m_61143_(CompanionHomeBlock.FACING);
               // The block's FACING angle, negated, is written to every rotation setter and field
               // below, so they all start at the same yaw.
               float yaw = -direction.m_122435_();
               releaseEntity.m_146922_(yaw);
               releaseEntity.f_19859_ = yaw;
               releaseEntity.m_5618_(yaw);
               releaseEntity.m_5616_(yaw);

               // Centres the entity on top of the block. For example, a home at (10, 64, -3)
               // spawns it at (10.5, 65.0, -2.5).
               releaseEntity.m_6034_(
                       message.pos.m_123341_() + 0.5,
                       message.pos.m_123342_() + 1.0,
                       message.pos.m_123343_() + 0.5);

               // The companion data is copied onto the entity while the home still holds the
               // stack; the home is cleared only afterwards.
               releaseEntity.setCompanionData(companionStack);

               CompanionSeries series = CompanionItem.getPetSeries(companionStack);
               // Only LEGEND series companions have their skins applied to the entity.
               if (series == CompanionSeries.LEGEND) {
                  CompanionPetManager.applySkinsToEntity(releaseEntity, companionStack);
               }

               player.f_19853_.m_7967_(releaseEntity);
               player.f_19853_.m_5594_(null, player.m_142538_(),
                       ModSounds.BYE_BYE,
                       SoundSource.MASTER, 0.5f, 1f);

               home.setCompanion(ItemStack.f_41583_);
               home.m_6596_();

               player.m_6915_();
            }
         }
      });
      context.setPacketHandled(true);
   }
}
