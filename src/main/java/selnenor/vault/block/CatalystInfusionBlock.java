/*
 * Defines a faced table block with a CatalystInfusionTableTileEntity that keeps its inventory
 * through breaking and placing, by means of the InventoryRetainerBlock helpers. Placement sets the
 * facing from the placement context, reversed, and the three shape methods reuse lectern shapes:
 * two fixed ones, and one chosen by facing. On the server, a right-click by a ServerPlayer opens
 * CrystalWorkbenchMenus for this position. The item tooltip lists its stored contents through
 * CatalystInfusionTableTileEntity::tooltipContents. Removal runs the inventory-destroy hook before
 * the base removal, and placement runs only the inventory-place hook.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.CatalystInfusionTableTileEntity;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CatalystInfusionBlock
   extends FacedBlock
   implements EntityBlock,
   InventoryRetainerBlock<CatalystInfusionTableTileEntity> {

   public CatalystInfusionBlock() {
      super(Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 3600000.0F).m_60955_());
   }

   @Override
   public BlockState m_5573_(BlockPlaceContext ctx) {
      return this.m_49966_().m_61124_(FacedBlock.FACING, ctx.m_8125_().m_122424_());
   }

   @Nonnull
   @ParametersAreNonnullByDefault
   public VoxelShape m_7952_(BlockState state, BlockGetter reader, BlockPos pos) {
      // The same lectern shape is returned for every state and does not depend on facing.
      return LecternBlock.f_54470_;
   }

   @Override
   @Nonnull
   @ParametersAreNonnullByDefault
   public VoxelShape m_5939_(BlockState state, BlockGetter worldIn, BlockPos pos, CollisionContext context) {
      return LecternBlock.f_54472_;
   }

   @Override
   @Nonnull
   @ParametersAreNonnullByDefault
   public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
      // Each horizontal facing maps to its own lectern shape; any other facing falls to the
      // default, which is the shape the fixed methods use.
      switch (state.m_61143_(FacedBlock.FACING)) {
         case NORTH:
            return LecternBlock.f_54474_;
         case SOUTH:
            return LecternBlock.f_54476_;
         case EAST:
            return LecternBlock.f_54475_;
         case WEST:
            return LecternBlock.f_54473_;
         default:
            return LecternBlock.f_54470_;
      }
   }

   @Override
   public void m_5871_(ItemStack stack, @Nullable BlockGetter blockAccess, List<Component> tooltip, TooltipFlag flag) {
      // The stack's stored contents are rendered by tooltipContents, so the tooltip shows what the
      // broken table still holds.
      this.addInventoryTooltip(stack, tooltip, CatalystInfusionTableTileEntity::tooltipContents);
   }

   @Override
   @Nonnull
   @ParametersAreNonnullByDefault
   public InteractionResult m_6227_(
      BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult result
   ) {
      // On the client, or for a player that is not a ServerPlayer, SUCCESS is returned without
      // opening anything, so only the server opens the menu.
      if (world.m_5776_() || !(player instanceof ServerPlayer sPlayer)) {
         return InteractionResult.SUCCESS;
      } else {
         CrystalWorkbenchMenus.open(sPlayer, pos);
         return InteractionResult.SUCCESS;
      }
   }

   /**
    * Returns true for every state, whatever its facing.
    */
   public boolean m_7923_(@Nonnull BlockState state) {
      return true;
   }

   @Override
   public void m_6810_(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
      // The inventory hook runs first, before the base removal has handled the new state at this
      // position.
      this.onInventoryBlockDestroy(world, pos, state, newState);
      super.m_6810_(state, world, pos, newState, isMoving);
   }

   @Override
   public void m_6402_(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity entity, ItemStack stack) {
      // The placed stack is handed to the inventory-place hook, and this method does nothing else.
      this.onInventoryBlockPlace(world, pos, stack);
   }

   @Override
   @ParametersAreNonnullByDefault
   public BlockEntity m_142194_(BlockPos pos, BlockState state) {
      return ModBlocks.CATALYST_INFUSION_TABLE_TILE_ENTITY.m_155264_(pos, state);
   }
}
