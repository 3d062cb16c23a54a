/*
 * Defines a ChestBlock-based crate whose block entity comes from
 * ModBlocks.UNIQUE_CRATE_TILE_ENTITY. Its menu is offered only when that entity is a
 * BreakableCrateTileEntity that is not flagged by isVaultCrate. Neighbour updates never change its
 * state, placement always uses the default state, and the placement callback does nothing. The
 * interaction handler only passes through to ChestBlock.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.BreakableCrateTileEntity;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class BreakableCrateBlock extends ChestBlock implements EntityBlock {
   public BreakableCrateBlock() {
      // Both the supplier given to ChestBlock and the factory below use UNIQUE_CRATE_TILE_ENTITY,
      // so both paths produce the same entity type.
      super(Properties.m_60926_(Blocks.f_50087_).m_60955_().m_60913_(0.6F, 5.0F), () -> ModBlocks.UNIQUE_CRATE_TILE_ENTITY);
   }

   @Nullable
   public BlockEntity m_142194_(BlockPos blockPos, BlockState blockState) {
      return ModBlocks.UNIQUE_CRATE_TILE_ENTITY.m_155264_(blockPos, blockState);
   }

   @Override
   public InteractionResult m_6227_(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer, InteractionHand pHand, BlockHitResult pHit) {
      return super.m_6227_(pState, pLevel, pPos, pPlayer, pHand, pHit);
   }

   public RenderShape m_7514_(BlockState pState) {
      return RenderShape.MODEL;
   }

   /**
    * Returns the state as it is, so neighbouring blocks never change it.
    */
   public BlockState m_7417_(BlockState pState, Direction pFacing, BlockState pFacingState, LevelAccessor pLevel, BlockPos pCurrentPos, BlockPos pFacingPos) {
      return pState;
   }

   /**
    * Every state gets the shape from Shapes.m_83144_, with no variation.
    */
   public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
      return Shapes.m_83144_();
   }

   /**
    * The placement context is ignored entirely.
    */
   public BlockState m_5573_(BlockPlaceContext pContext) {
      return this.m_49966_();
   }

   /**
    * Nothing happens after placement, whatever the placer or the stack.
    */
   public void m_6402_(Level pLevel, BlockPos pPos, BlockState pState, LivingEntity pPlacer, ItemStack pStack) {
   }

   @Nullable
   public MenuProvider m_7246_(BlockState pState, Level pLevel, BlockPos pPos) {
      BlockEntity blockEntity = pLevel.m_7702_(pPos);
      // Returns null, meaning no menu, when the entity is missing, of another type, or flagged by
      // isVaultCrate.
      if (!(blockEntity instanceof BreakableCrateTileEntity) || ((BreakableCrateTileEntity)blockEntity).isVaultCrate()) {
         return null;
      } else {
         BreakableCrateTileEntity breakableCrateTileEntity = (BreakableCrateTileEntity)blockEntity;
         return new MenuProvider() {
            public Component m_5446_() {
               return new TextComponent("Unique Crate");
            }

            @Nullable
            public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
               // Checks m_7525_ for the opening player at the moment the menu is created. On
               // failure no menu is made; on success a three-row ChestMenu of MenuType.f_39959_ is
               // backed directly by the crate entity.
               return breakableCrateTileEntity.m_7525_(player) ? new ChestMenu(MenuType.f_39959_, containerId, inventory, breakableCrateTileEntity, 3) : null;
            }
         };
      }
   }
}
