/*
 * Defines a facing block backed by a CardBinderTileEntity whose inventory is kept across breaking
 * and placing through the InventoryRetainerBlock hooks. The first Player to place it on the server
 * becomes its owner. The item tooltip reads the stack's StoredInventory tag to show a card count
 * and the owner name. On the server, a right-click opens the block entity's menu with the position
 * sent along, and only server levels get a ticker, which runs CardBinderTileEntity.serverTick.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.CardBinderTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class CardBinderBlock extends Block implements EntityBlock, InventoryRetainerBlock<CardBinderTileEntity> {
   /**
    * FACING is registered in the builder method below, and the constructor's default state depends
    * on that registration.
    */
   public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

   public CardBinderBlock() {
      super(Properties.m_60939_(Material.f_76320_).m_60978_(2.5F).m_60955_());
      this.m_49959_(this.m_49966_().m_61124_(FACING, Direction.NORTH));
   }

   @Nullable
   public BlockState m_5573_(BlockPlaceContext pContext) {
      // Only the context's direction, passed through m_122424_, decides the placed state.
      return this.m_49966_().m_61124_(FACING, pContext.m_8125_().m_122424_());
   }

   /**
    * This overload, which takes a LevelAccessor and a BlockPos, rotates only FACING and keeps
    * every other property.
    */
   public BlockState rotate(BlockState state, LevelAccessor level, BlockPos pos, Rotation direction) {
      return state.m_61124_(FACING, direction.m_55954_(state.m_61143_(FACING)));
   }

   protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
      // The parent is called first so that any properties it adds are kept, and then FACING is
      // added.
      super.m_7926_(pBuilder);
      pBuilder.m_61104_(new Property[]{FACING});
   }

   public RenderShape m_7514_(BlockState state) {
      return RenderShape.ENTITYBLOCK_ANIMATED;
   }

   @Nonnull
   public InteractionResult m_6227_(
      @Nonnull BlockState state, Level level, @Nonnull BlockPos pos, @Nonnull Player player, InteractionHand hand, BlockHitResult hit
   ) {
      // The client side returns SUCCESS without opening anything.
      if (level.f_46443_) {
         return InteractionResult.SUCCESS;
      } else {
         if (player instanceof ServerPlayer sPlayer) {
            if (level.m_7702_(pos) instanceof CardBinderTileEntity tile) {
               // The block position is written into the extra data sent with the open request. If
               // the block entity is missing or of another type, nothing opens but SUCCESS is
               // still returned.
               NetworkHooks.openGui(sPlayer, tile, buf -> buf.m_130064_(pos));
            }

            return InteractionResult.SUCCESS;
         } else {
            return InteractionResult.SUCCESS;
         }
      }
   }

   public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
      CompoundTag tag = stack.m_41783_();
      // Nothing is added unless the stack carries a StoredInventory compound.
      if (tag != null && tag.m_128441_("StoredInventory")) {
         CompoundTag storedInventory = tag.m_128469_("StoredInventory");
         int cards = CardBinderTileEntity.countStoredCards(storedInventory);
         String ownerName = CardBinderTileEntity.storedOwnerName(storedInventory);
         // Zero cards with a blank owner name adds no lines. Otherwise a blank line comes first,
         // then the count; for example, 1234 cards shows as "Cards: 1,234" through %,d under
         // Locale.ROOT.
         if (cards > 0 || !ownerName.isEmpty()) {
            tooltip.add(TextComponent.f_131282_);
            tooltip.add(
               new TextComponent("Cards: ")
                  .m_130940_(ChatFormatting.GRAY)
                  .m_7220_(new TextComponent(String.format(Locale.ROOT, "%,d", cards)).m_130940_(ChatFormatting.WHITE))
            );
            // The owner line is optional, so the count can appear on its own.
            if (!ownerName.isEmpty()) {
               tooltip.add(new TextComponent("Placed by " + ownerName).m_130940_(ChatFormatting.DARK_GRAY));
            }
         }
      }
   }

   public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
      return false;
   }

   public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
      // The destroy hook runs on every removal, including a change to another state of this same
      // block, and it receives both the old and the new state.
      this.onInventoryBlockDestroy(level, pos, state, newState);
      super.m_6810_(state, level, pos, newState, isMoving);
   }

   public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
      // The inventory is restored first. The owner is then set only on the server, only for a
      // Player placer, and only while getOwnerId is null, so an existing owner is never
      // overwritten.
      this.onInventoryBlockPlace(level, pos, stack);
      if (!level.m_5776_() && placer instanceof Player player && level.m_7702_(pos) instanceof CardBinderTileEntity cardBinder && cardBinder.getOwnerId() == null) {
         cardBinder.setOwner(player.m_142081_(), player.m_36316_().getName());
      }
   }

   @Nullable
   public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
      // Client levels get no ticker, so serverTick runs only on the server.
      return level.m_5776_() ? null : BlockHelper.getTicker(type, ModBlocks.CARD_BINDER_TILE_ENTITY, CardBinderTileEntity::serverTick);
   }

   @Nullable
   public CardBinderTileEntity m_142194_(@Nonnull BlockPos pos, @Nonnull BlockState state) {
      // Returns the concrete type that the interaction and placement handlers test for with
      // instanceof.
      return ModBlocks.CARD_BINDER_TILE_ENTITY.m_155264_(pos, state);
   }
}
