/*
 * Block for a pedestal that holds one stack in its TreasurePedestalTileEntity and behaves
 * differently depending on that entity's isVaultPedestal flag. For vault pedestals, m_6256_ and
 * m_6227_ both route to takeItem on the server, m_5880_ returns 0, and onDestroyedByPlayer returns
 * false without calling super. For other pedestals, m_6227_ either stores a one-count copy of the
 * main-hand stack or hands back the stored stack. In that case onDestroyedByPlayer drops the
 * stored stack before deferring to super. The stored stack is read and written only through
 * getContained and setContained.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.TreasurePedestalTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TreasurePedestalBlock extends Block implements EntityBlock {
   /**
    * Spans the full 0 to 16 cube and is returned by m_5940_ for every state.
    */
   public static final VoxelShape SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 16.0);

   public TreasurePedestalBlock() {
      super(Properties.m_60944_(Material.f_76279_, MaterialColor.f_76366_).m_60955_().m_60913_(2.0F, 6.0F));
   }

   @Nullable
   @Override
   public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(Level world, BlockState state, BlockEntityType<A> type) {
      // BlockHelper.getTicker decides whether a ticker is returned, by comparing the requested
      // type with ModBlocks.TREASURE_PEDESTAL_TILE_ENTITY; the per-tick work is in
      // TreasurePedestalTileEntity.tick.
      return BlockHelper.getTicker(type, ModBlocks.TREASURE_PEDESTAL_TILE_ENTITY, TreasurePedestalTileEntity::tick);
   }

   @Override
   public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
      return SHAPE;
   }

   @Override
   public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
      BlockEntity tile = level.m_7702_(pos);
      if (tile instanceof TreasurePedestalTileEntity) {
         TreasurePedestalTileEntity pedestal = (TreasurePedestalTileEntity)tile;
         // Vault pedestals hand out their item through takeItem when m_5776_ is false; otherwise
         // super runs. If the tile at pos is missing or of another type, neither runs.
         if (!level.m_5776_() && pedestal.isVaultPedestal()) {
            this.takeItem(pedestal, level, pos, player);
         } else {
            super.m_6256_(state, level, pos, player);
         }
      }
   }

   @Override
   public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
      BlockEntity tile = level.m_7702_(pos);
      if (tile instanceof TreasurePedestalTileEntity) {
         TreasurePedestalTileEntity pedestal = (TreasurePedestalTileEntity)tile;
         if (pedestal.isVaultPedestal()) {
            // The item moves only when m_5776_ is false, but a result from m_19078_ is returned on
            // both sides, so the call counts as handled either way.
            if (!level.m_5776_()) {
               this.takeItem(pedestal, level, pos, player);
            }

            return InteractionResult.m_19078_(level.m_5776_());
         } else {
            if (pedestal.getContained().m_41619_() && !player.m_21120_(hand).m_41619_()) {
               ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
               if (!held.m_41619_()) {
                  if (!level.m_5776_()) {
                     // The pedestal gets a copy with its count set to 1. For example, a held stack
                     // of 16 leaves 15 in the hand, or still 16 when the player's f_35937_ flag is
                     // set.
                     ItemStack insert = held.m_41777_();
                     insert.m_41764_(1);
                     if (!player.m_150110_().f_35937_) {
                        held.m_41774_(1);
                     }

                     pedestal.setContained(insert);
                  }

                  return InteractionResult.m_19078_(level.m_5776_());
               }
            } else if (!pedestal.getContained().m_41619_()) {
               if (!level.m_5776_()) {
                  // The pedestal is cleared before the stack is given away. The stack goes into
                  // the hand if that hand's stack passes m_41619_, otherwise into the inventory
                  // via m_36054_. If that fails, it is dropped at the position returned by
                  // m_7494_.
                  ItemStack itemStack = pedestal.getContained();
                  pedestal.setContained(ItemStack.f_41583_);
                  if (player.m_21120_(hand).m_41619_()) {
                     player.m_21008_(hand, itemStack);
                  } else {
                     boolean added = player.m_150109_().m_36054_(itemStack);
                     if (!added) {
                        m_49840_(level, pos.m_7494_(), itemStack);
                     }
                  }
               }

               return InteractionResult.m_19078_(level.m_5776_());
            }

            // Reached when neither the insert branch nor the retrieve branch produced a result, so
            // the default handling applies.
            return super.m_6227_(state, level, pos, player, hand, hit);
         }
      } else {
         // Without a pedestal tile at pos, nothing is handled.
         return InteractionResult.PASS;
      }
   }

   @Override
   public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
      BlockEntity tile = level.m_7702_(pos);
      if (tile instanceof TreasurePedestalTileEntity) {
         TreasurePedestalTileEntity pedestal = (TreasurePedestalTileEntity)tile;
         if (pedestal.isVaultPedestal()) {
            // Vault pedestals return 0 for every player, whereas ordinary ones use the super
            // value.
            return 0.0F;
         }
      }

      return super.m_5880_(state, player, level, pos);
   }

   @Override
   public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
      BlockEntity tile = level.m_7702_(pos);
      if (tile instanceof TreasurePedestalTileEntity) {
         TreasurePedestalTileEntity pedestal = (TreasurePedestalTileEntity)tile;
         if (pedestal.isVaultPedestal()) {
            // Returning false here skips super entirely for vault pedestals.
            return false;
         }

         ItemStack itemStack = pedestal.getContained();
         if (!itemStack.m_41619_()) {
            // Ordinary pedestals drop their stored stack at pos and then clear it, so the tile
            // holds nothing when super runs.
            m_49840_(level, pos, itemStack);
            pedestal.setContained(ItemStack.f_41583_);
         }
      }

      return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
   }

   /**
    * Both callers reach this only when m_5776_ is false. It does nothing if the stored stack
    * passes m_41619_. Otherwise it clears the pedestal, plays a sound at pos, and places the stack
    * in the main hand or drops it at m_7494_. It always uses the main hand, even when called for
    * the other hand.
    */
   private void takeItem(TreasurePedestalTileEntity pedestal, Level level, BlockPos pos, Player player) {
      ItemStack contained = pedestal.getContained();
      if (!contained.m_41619_()) {
         pedestal.setContained(ItemStack.f_41583_);
         level.m_5594_(null, pos, SoundEvents.f_12019_, SoundSource.PLAYERS, 1.0F, 1.0F);
         if (player.m_21205_().m_41619_()) {
            player.m_21008_(InteractionHand.MAIN_HAND, contained);
         } else {
            m_49840_(level, pos.m_7494_(), contained);
         }
      }
   }

   @Nullable
   @Override
   public BlockEntity m_142194_(BlockPos pos, BlockState state) {
      // Each placed pedestal gets its own tile, built from the ModBlocks type.
      return ModBlocks.TREASURE_PEDESTAL_TILE_ENTITY.m_155264_(pos, state);
   }
}
