/*
 * Defines a coin pile block with a SIZE of 1 to 7, a treasure flag and waterlogging, backed by a
 * CoinPilesTileEntity. Placing the same item on a pile grows it by one up to 7. A non-creative
 * break removes one layer per break: it runs the break hook, drops loot from the tile entity on
 * the server, then lowers SIZE or, at size 1, replaces the block with the given fluid's block
 * state. Drops from m_7381_ are always empty, so coins come only from the tile entity. The shape
 * grows with SIZE through a 7-entry table, and removal to a different block first drops any
 * Container contents.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.CoinPilesTileEntity;
import selnenor.vault.init.ModSounds;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CoinPileBlock extends Block implements EntityBlock {

   public static final IntegerProperty SIZE = IntegerProperty.m_61631_("size", 1, 7);
   public static final BooleanProperty TREASURE = BooleanProperty.m_61465_("treasure");
   public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

   /**
    * The table is indexed by SIZE - 1, so size 3 uses a box 3 to 13 wide and 6 high; sizes 4 and 5
    * share the same box.
    */
   protected static final VoxelShape[] SHAPES = new VoxelShape[]{
      m_49796_(5.0, 0.0, 5.0, 11.0, 4.0, 11.0),
      m_49796_(3.0, 0.0, 3.0, 12.0, 4.0, 12.0),
      m_49796_(3.0, 0.0, 3.0, 13.0, 6.0, 13.0),
      m_49796_(2.0, 0.0, 2.0, 14.0, 7.0, 14.0),
      m_49796_(2.0, 0.0, 2.0, 14.0, 7.0, 14.0),
      m_49796_(0.0, 0.0, 0.0, 16.0, 8.0, 16.0),
      m_49796_(0.0, 0.0, 0.0, 16.0, 9.0, 16.0),
   };

   public CoinPileBlock() {
      super(Properties.m_60939_(Material.f_76279_).m_60918_(ModSounds.COIN_PILE_SOUND_TYPE).m_60955_().m_60913_(0.0F, 3.0F));
      // A fresh pile starts at size 1, without treasure and not waterlogged.
      this.m_49959_(this.f_49792_.m_61090_().m_61124_(SIZE, 1).m_61124_(TREASURE, false).m_61124_(WATERLOGGED, false));
   }

   @Nonnull
   public PushReaction m_5537_(BlockState state) {
      // Pistons destroy the pile instead of pushing it.
      return PushReaction.DESTROY;
   }

   @Override
   public List<ItemStack> m_7381_(BlockState state, LootContext.Builder builder) {
      // Every state returns no drops here, so breaking never yields items by this path; loot comes
      // from generateLoot instead.
      return Collections.emptyList();
   }

   @Override
   public boolean onDestroyedByPlayer(BlockState state, Level world, @Nonnull BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
      int currentSize = state.m_61143_(SIZE);
      if (!player.m_7500_()) {
         // Non-creative breaking removes one layer at a time
         this.m_5707_(world, pos, state, player);
         // Loot is produced on each layer break, not only when the last layer goes, so a size 3
         // pile gives three rounds of loot in survival.
         this.generateLoot(world, pos, player);
         if (currentSize != 1) {
            // A size 3 pile becomes size 2 and keeps its TREASURE and WATERLOGGED values.
            world.m_7731_(pos, state.m_61124_(SIZE, currentSize - 1), world.f_46443_ ? 11 : 3);
         } else {
            // At size 1 the block becomes the passed fluid's block state, so a pile standing in
            // water leaves that water behind.
            world.m_7731_(pos, fluid.m_76188_(), world.f_46443_ ? 11 : 3);
         }

         // Returning true after setting the new state here replaces the base removal for
         // non-creative players.
         return true;
      } else {
         return super.onDestroyedByPlayer(state, world, pos, player, willHarvest, fluid);
      }
   }

   private void generateLoot(Level world, @Nonnull BlockPos pos, Player player) {
      // Without a CoinPilesTileEntity at this position no loot is generated.
      if (!(world.m_7702_(pos) instanceof CoinPilesTileEntity coinPile)) {
         return;
      }

      if (player instanceof ServerPlayer) {
         // Loot is generated only for a ServerPlayer and dropped only on a ServerLevel; on any
         // other level type the generated list is discarded.
         List<ItemStack> loot = coinPile.generateLoot((ServerPlayer)player);
         if (world instanceof ServerLevel) {
            loot.forEach(stack -> {
               m_49840_(world, pos, stack);
            });
         }
      }
   }

   @Override
   @Nonnull
   public VoxelShape m_5940_(@Nonnull BlockState state, @Nonnull BlockGetter world, @Nonnull BlockPos pos, @Nonnull CollisionContext ctx) {
      return SHAPES[state.m_61143_(SIZE) - 1];
   }

   @Override
   @Nullable
   public BlockState m_5573_(BlockPlaceContext context) {
      BlockState prevState = context.m_43725_().m_8055_(context.m_8083_());
      // Placing onto an existing pile keeps its other properties and adds one to SIZE, capped at
      // 7, so a size 7 pile stays at 7.
      if (prevState.m_60713_(this)) {
         return prevState.m_61124_(SIZE, Math.min(7, prevState.m_61143_(SIZE) + 1));
      } else {
         FluidState fluid = context.m_43725_().m_6425_(context.m_8083_());
         // The pile is waterlogged only when the fluid's type is exactly Fluids.f_76193_; any
         // other fluid leaves it false.
         boolean waterlogged = fluid.m_76152_() == Fluids.f_76193_;
         // requireNonNull throws if the base placement returns null, instead of passing null on to
         // m_61124_.
         return Objects.requireNonNull(super.m_5573_(context)).m_61124_(WATERLOGGED, waterlogged);
      }
   }

   @Override
   public BlockState m_7417_(
      BlockState stateIn, Direction directionIn, BlockState facingState, LevelAccessor worldIn, BlockPos currentPos, BlockPos facingPos
   ) {
      // When the survival check fails, the pile is replaced by the default state of
      // Blocks.f_50016_ and the waterlog tick is skipped.
      if (!stateIn.m_60710_(worldIn, currentPos)) {
         return Blocks.f_50016_.m_49966_();
      } else {
         if (stateIn.m_61143_(WATERLOGGED)) {
            // A waterlogged pile schedules a fluid tick with the fluid's own delay, so the water
            // keeps reacting to changes beside it.
            worldIn.m_186469_(currentPos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(worldIn));
         }

         return super.m_7417_(stateIn, directionIn, facingState, worldIn, currentPos, facingPos);
      }
   }

   @Override
   public boolean m_6864_(BlockState state, BlockPlaceContext context) {
      // Replacement is allowed only when the context check is false, the held item is this block's
      // item and SIZE is below 7; at size 7 the base rule decides.
      return !context.m_7078_()
            && context.m_43722_().m_150930_(this.m_5456_())
            && state.m_61143_(SIZE) < 7
         ? true
         : super.m_6864_(state, context);
   }

   @Override
   public FluidState m_5888_(BlockState state) {
      // A waterlogged state reports water from Fluids.f_76193_.m_76068_(false); otherwise the base
      // fluid state is used.
      return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
   }

   @Override
   protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
      builder.m_61104_(SIZE, TREASURE, WATERLOGGED);
   }

   @Override
   @Nullable
   public BlockEntity m_142194_(@Nonnull BlockPos pos, @Nonnull BlockState state) {
      return new CoinPilesTileEntity(pos, state);
   }

   @Override
   public void m_6810_(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
      // Only a change to a different block passes this check, so the size changes from breaking or
      // placing, which keep the same block, neither drop container contents nor run the base
      // removal.
      if (!state.m_60713_(newState.m_60734_())) {
         BlockEntity tileEntity = world.m_7702_(pos);
         if (tileEntity instanceof Container) {
            Containers.m_19002_(world, pos, (Container)tileEntity);
            // After the contents are dropped, neighbours are told that this position changed.
            world.m_46717_(pos, this);
         }

         super.m_6810_(state, world, pos, newState, isMoving);
      }
   }
}
