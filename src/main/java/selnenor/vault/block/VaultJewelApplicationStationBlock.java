/*
 * Defines a faced workstation block with a fixed two-box shape. A right-click by a server player
 * opens the tool station menu on its jewel-applying tab. Inventory handling is delegated to
 * InventoryRetainerBlock helpers: placement restores contents from the item, removal runs the
 * retainer's destroy hook before normal removal, and the item tooltip lists stored contents
 * through the block entity's static tooltip method.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.VaultJewelApplicationStationTileEntity;
import selnenor.vault.container.ToolStationTab;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VaultJewelApplicationStationBlock extends FacedBlock implements EntityBlock, InventoryRetainerBlock<VaultJewelApplicationStationTileEntity> {
   /**
    * Built once in the static block and returned for every state. Both boxes are centred on the
    * block, so no facing needs its own shape.
    */
   public static VoxelShape SHAPE;

   public VaultJewelApplicationStationBlock() {
      // Low hardness with very high blast resistance: it breaks quickly by hand but holds up
      // against explosions.
      super(Properties.m_60939_(Material.f_76278_).m_60913_(0.5F, 3600000.0F).m_60955_());
   }

   @Nonnull
   public VoxelShape m_5940_(@Nonnull BlockState pState, @Nonnull BlockGetter pLevel, @Nonnull BlockPos pPos, @Nonnull CollisionContext pContext) {
      return SHAPE;
   }

   public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
      this.addInventoryTooltip(stack, tooltip, VaultJewelApplicationStationTileEntity::addInventoryTooltip);
   }

   /**
    * Every path returns SUCCESS. Only a server-side ServerPlayer actually opens the menu.
    */
   public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand handIn, BlockHitResult hit) {
      if (level.m_5776_()) {
         return InteractionResult.SUCCESS;
      } else if (player instanceof ServerPlayer) {
         ServerPlayer sPlayer = (ServerPlayer) player;
         ToolStationMenus.open(sPlayer, pos, ToolStationTab.APPLY_JEWELS);
         return InteractionResult.SUCCESS;
      } else {
         return InteractionResult.SUCCESS;
      }
   }

   /**
    * Returning false for every path type means mobs never treat this block as passable.
    */
   public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
      return false;
   }

   public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
      // The retainer hook runs before super, so the block entity's contents can still be read when
      // the block is removed.
      this.onInventoryBlockDestroy(level, pos, state, newState);
      super.m_6810_(state, level, pos, newState, isMoving);
   }

   public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
      // Only the retainer's restore runs here; the superclass placement hook is not called.
      this.onInventoryBlockPlace(level, pos, stack);
   }

   @Nullable
   public BlockEntity m_142194_(BlockPos pos, BlockState state) {
      return ModBlocks.VAULT_JEWEL_APPLICATION_STATION_ENTITY.m_155264_(pos, state);
   }

   static {
      // Union of a top slab from 10 to 12 pixels high spanning 1 to 15 on x and z, and a narrower
      // base from the floor to 10 pixels spanning 2 to 14.
      SHAPE = Shapes.m_83110_(Block.m_49796_(1.0D, 10.0D, 1.0D, 15.0D, 12.0D, 15.0D), Block.m_49796_(2.0D, 0.0D, 2.0D, 14.0D, 10.0D, 14.0D));
   }
}
