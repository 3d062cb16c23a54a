/*
 * A two-block-tall block whose HALF property marks each position as the lower or upper half. Only
 * the lower half gets a StabilizerTileEntity, and a ticker lambda forwards to
 * StabilizerTileEntity.tick. Interaction with the upper half is passed down to the block below, so
 * only the lower half sends effects. On a server, a main-hand interaction sends 40 coloured
 * firework effect messages to the players tracking that chunk. When one half changes to a
 * different block, the other half is removed as well.
 */
package selnenor.vault.block;

import com.google.common.collect.Lists;

import selnenor.vault.block.entity.StabilizerTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.EffectMessage;
import selnenor.vault.util.BlockHelper;
import selnenor.vault.util.VoxelUtils;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class StabilizerBlock extends Block implements EntityBlock {
   /**
    * One shared generator for every instance, used only for particle offsets.
    */
   private static final Random rand = new Random();
   public static final EnumProperty<DoubleBlockHalf> HALF;
   private static final VoxelShape SHAPE_TOP;
   private static final VoxelShape SHAPE_BOTTOM;

   public StabilizerBlock() {
      super(Block.Properties.m_60939_(Material.f_76275_).m_60918_(SoundType.f_56744_).m_60913_(-1.0F, 3600000.0F).m_60955_().m_60993_());
      // Every new default state starts as the lower half.
      this.m_49959_(this.f_49792_.m_61090_().m_61124_(HALF, DoubleBlockHalf.LOWER));
   }

   private static VoxelShape makeShape() {
      VoxelShape base = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 2.0, 16.0);
      VoxelShape column = Block.m_49796_(2.0, 2.0, 2.0, 14.0, 29.0, 14.0);
      // The column runs from 2 to 29, past the 16 top of the base box, so one shape covers both
      // block spaces of the structure.
      return VoxelUtils.combineAll(BooleanOp.f_82695_, new VoxelShape[]{base, column});
   }

   @Nullable
   public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
      // Hands the requested type, the stabilizer type and a tick-forwarding lambda to
      // BlockHelper.getTicker, which decides whether a ticker is returned.
      return BlockHelper.getTicker(
         blockEntityType, ModBlocks.STABILIZER_TILE_ENTITY, (tickLevel, tickPos, tickState, tileEntity) -> StabilizerTileEntity.tick(tickLevel, tickPos, tickState, tileEntity)
      );
   }

   public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
      // Both halves use the same combined outline, built in the static block, so the upper half's
      // shape lines up with the full structure.
      return state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? SHAPE_TOP : SHAPE_BOTTOM;
   }

   public InteractionResult m_6227_(
      BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit
   ) {
      // The upper half re-enters this method with the state and position one block below. If that
      // block is not a StabilizerBlock, it returns SUCCESS without sending anything.
      if (state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
         BlockState otherState = world.m_8055_(pos.m_7495_());
         if (!(otherState.m_60734_() instanceof StabilizerBlock)) {
            return InteractionResult.SUCCESS;
         }

         return this.m_6227_(otherState, world, pos.m_7495_(), player, hand, hit);
      } else {
         // Requires the negated m_5776_ check, a ServerLevel and the main hand. This keeps one
         // click from sending effects once per hand.
         if (!world.m_5776_() && world instanceof ServerLevel && hand == InteractionHand.MAIN_HAND) {
            this.spawnNoVoteParticles(world, pos);
         }

         return InteractionResult.SUCCESS;
      }
   }

   private void spawnNoVoteParticles(Level world, BlockPos pos) {
      // Example: at pos (10, 64, 10) each point has x and z in [9.5, 11.5) and y in [64, 72),
      // scattered over the tall column.
      for (int i = 0; i < 40; i++) {
         Vec3 particlePos = new Vec3(
            pos.m_123341_() - 0.5 + rand.nextFloat() * 2.0F, pos.m_123342_() + rand.nextFloat() * 8.0F, pos.m_123343_() - 0.5 + rand.nextFloat() * 2.0F
         );
         EffectMessage pkt = new EffectMessage(EffectMessage.Type.COLORED_FIREWORK, particlePos).addData(buf -> buf.writeInt(10027008));
         // Each of the 40 messages goes to every player tracking the chunk at pos.
         ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> world.m_46745_(pos)), pkt);
      }
   }

   private boolean startPoll(ServerLevel world, BlockPos pos) {
      return false;
   }

   public void m_6810_(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
      super.m_6810_(state, world, pos, newState, isMoving);
      // Skipped when the replacement is the same block, so a change between states of this block
      // does not tear the pair apart.
      if (!state.m_60713_(newState.m_60734_())) {
         if (state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
            BlockState otherState = world.m_8055_(pos.m_7495_());
            // The neighbour is only removed if it is this same block, which leaves unrelated
            // blocks above or below untouched.
            if (otherState.m_60713_(state.m_60734_())) {
               world.m_7471_(pos.m_7495_(), isMoving);
            }
         } else {
            BlockState otherState = world.m_8055_(pos.m_7494_());
            if (otherState.m_60713_(state.m_60734_())) {
               world.m_7471_(pos.m_7494_(), isMoving);
            }
         }
      }
   }

   public List<ItemStack> m_7381_(BlockState state, LootContext.Builder builder) {
      // Returns a new empty list for any state and builder.
      return Lists.newArrayList();
   }

   static {
      HALF = BlockStateProperties.f_61401_;
      // SHAPE_TOP is a second makeShape result passed (0.0, -1.0, 0.0) through m_83216_, which
      // keeps the two halves' outlines consistent.
      SHAPE_TOP = makeShape().m_83216_(0.0, -1.0, 0.0);
      SHAPE_BOTTOM = makeShape();
   }

   @Nullable
   @Override
   public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
      // Only the lower half carries the block entity; the upper half returns null and so holds no
      // tile state.
      return pState.m_61143_(HALF) == DoubleBlockHalf.LOWER ? ModBlocks.STABILIZER_TILE_ENTITY.m_155264_(pPos, pState) : null;
   }

   @Override
   protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
      // HALF must be registered here, or the default state set in the constructor could not carry
      // it.
      pBuilder.m_61104_(new Property[]{HALF});
   }
}
