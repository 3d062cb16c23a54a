/*
 * Defines a table block with a horizontal facing and the SimpleWaterloggedBlock flag f_61362_. Its
 * block entity's inventory is carried across breaking and placing through the
 * InventoryRetainerBlock hooks, which run on placement, on removal and when building the item
 * tooltip. Placement sets the facing from the context and sets the flag when the target spot
 * already holds Fluids.f_76193_. While the flag is set, each neighbour update schedules that
 * fluid's tick. On the server, a right-click first returns anything left in the table's legacy
 * pearl slot and then opens the bounty board at this position.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.BountyTableTileEntity;
import selnenor.vault.bounty.board.BountyBoardActions;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.EntityHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BountyBlock extends HorizontalDirectionalBlock implements EntityBlock, SimpleWaterloggedBlock, InventoryRetainerBlock<BountyTableTileEntity> {
   public BountyBlock() {
      super(Properties.m_60926_(Blocks.f_50705_).m_60978_(0.5F).m_60955_());
      // The default state faces NORTH with the flag false; both properties must be registered in
      // the builder method below, or setting them here fails.
      this.m_49959_(this.m_49965_().m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(BlockStateProperties.f_61362_, false));
   }

   /**
    * The same shape is returned for every state, so it does not turn with the facing property.
    */
   public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
      return m_49796_(0.0, 0.0, 0.0, 16.0, 10.0, 16.0);
   }

   /**
    * Passes the table's own static formatter to the retainer interface, which lists the inventory
    * stored on the item stack.
    */
   public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
      this.addInventoryTooltip(stack, tooltip, BountyTableTileEntity::addInventoryTooltip);
   }

   /**
    * Only the facing is rotated; the f_61362_ flag carries over unchanged.
    */
   public BlockState m_6843_(BlockState state, Rotation rot) {
      return state.m_61124_(f_54117_, rot.m_55954_(state.m_61143_(f_54117_)));
   }

   /**
    * Works as the counterpart of onInventoryBlockDestroy in the removal handler below, receiving
    * the stack that was just placed.
    */
   public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
      this.onInventoryBlockPlace(level, pos, stack);
   }

   protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
      // Registers exactly the two properties that the constructor and every setter in this class
      // use.
      pBuilder.m_61104_(new Property[]{f_54117_, BlockStateProperties.f_61362_});
   }

   public BlockState m_5573_(BlockPlaceContext context) {
      // Reads the fluid already at the target position, so placing into Fluids.f_76193_ starts the
      // block with the flag set to true.
      FluidState fluidState = context.m_43725_().m_6425_(context.m_8083_());
      boolean flag = fluidState.m_76152_() == Fluids.f_76193_;
      return super.m_5573_(context).m_61124_(f_54117_, context.m_8125_().m_122424_()).m_61124_(BlockStateProperties.f_61362_, flag);
   }

   @NotNull
   public BlockState m_7417_(
      BlockState pState, Direction pDirection, BlockState pNeighborState, LevelAccessor pLevel, BlockPos pCurrentPos, BlockPos pNeighborPos
   ) {
      // If the state fails the m_60710_ check at this position, the block becomes the default
      // state of Blocks.f_50016_ and the parent update is skipped.
      if (!pState.m_60710_(pLevel, pCurrentPos)) {
         return Blocks.f_50016_.m_49966_();
      } else {
         // While the flag is set, every neighbour change schedules a tick of Fluids.f_76193_ here,
         // using the delay that fluid reports through m_6718_.
         if (pState.m_61143_(BlockStateProperties.f_61362_)) {
            pLevel.m_186469_(pCurrentPos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(pLevel));
         }

         return super.m_7417_(pState, pDirection, pNeighborState, pLevel, pCurrentPos, pNeighborPos);
      }
   }

   @NotNull
   public FluidState m_5888_(BlockState pState) {
      // Reports the block as containing Fluids.f_76193_ exactly when the flag is set; otherwise it
      // defers to the parent's fluid state.
      return pState.m_61143_(BlockStateProperties.f_61362_) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(pState);
   }

   @Override
   public @NotNull InteractionResult m_6227_(
      @NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit
   ) {
      // The client side returns SUCCESS without acting; the refund and the board opening happen
      // only on the server.
      if (level.m_5776_()) {
         return InteractionResult.SUCCESS;
      } else {
         // Only a ServerPlayer gets the refund and the board; any other player type still gets
         // SUCCESS with nothing done.
         if (player instanceof ServerPlayer sPlayer) {
            // The refund runs before the board opens; if the block entity is missing or of another
            // type, the refund is skipped but the board still opens.
            if (level.m_7702_(pos) instanceof BountyTableTileEntity table) {
               handBackLegacySlot(sPlayer, table);
            }

            BountyBoardActions.open(sPlayer, pos);
         }

         return InteractionResult.SUCCESS;
      }
   }

   // Gives any items still held in the old pearl slot back to the player and empties it.
   private static void handBackLegacySlot(ServerPlayer player, BountyTableTileEntity table) {
      OverSizedInventory slot = table.getLegacyPearlSlot();
      // An empty slot skips everything, so the message and sound play only on an interaction that
      // actually returns items.
      if (!slot.m_7983_()) {
         // Each oversized entry goes through splitByStackSize, and every resulting stack is handed
         // to EntityHelper.giveItem on its own.
         slot.getOverSizedContents().forEach(overSizedStack -> overSizedStack.splitByStackSize().forEach(stack -> EntityHelper.giveItem(player, stack)));
         // Clearing happens after the forEach rather than inside it, so the list is never modified
         // while it is being walked.
         slot.getOverSizedContents().clear();
         table.m_6596_();
         player.m_6352_(
            new TextComponent("The Bounty Table no longer takes Bounty Pearls, so they went back to you.").m_130940_(ChatFormatting.YELLOW), Util.f_137441_
         );
         player.m_6330_(SoundEvents.f_12019_, SoundSource.PLAYERS, 0.75F, 1.0F);
      }
   }

   public void m_6810_(BlockState state, @NotNull Level level, @NotNull BlockPos pos, BlockState newState, boolean isMoving) {
      // The destroy hook runs only when the new state belongs to a different block; a change that
      // keeps this block, such as a new facing or flag, leaves the inventory alone.
      if (!state.m_60713_(newState.m_60734_())) {
         this.onInventoryBlockDestroy(level, pos, state, newState);
      }

      // The parent removal always runs, and always after the hook.
      super.m_6810_(state, level, pos, newState, isMoving);
   }

   @Nullable
   public BlockEntity m_142194_(BlockPos pos, BlockState state) {
      // The right-click handler expects this entity to be a BountyTableTileEntity before it looks
      // at the legacy slot.
      return ModBlocks.BOUNTY_TABLE_TILE_ENTITY.m_155264_(pos, state);
   }

   /**
    * Always false, whatever the path computation type.
    */
   public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
      return false;
   }
}
