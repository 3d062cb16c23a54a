/*
 * Horizontal-facing, waterloggable block with a 10-unit-tall shape and a ticking tile entity. It
 * opens a trade container chosen per player. Placement sets the facing from m_122424_() of
 * context.m_8125_(), and it waterlogs only when the target holds Fluids.f_76193_; rotation turns
 * the facing. Using it on the server looks up the player's black market in PlayerBlackMarketData
 * for that ServerLevel, so each player gets their own trades from the same block. The ticker
 * routes BLACK_MARKET_TILE_ENTITY instances to BlackMarketTileEntity.tick.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.BlackMarketTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;
import selnenor.vault.world.data.PlayerBlackMarketData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BlackMarketBlock extends HorizontalDirectionalBlock implements EntityBlock, SimpleWaterloggedBlock {

    /**
     * 10 of 16 units tall, returned by m_5940_ for every state and facing.
     */
    public static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 10, 16);

    public BlackMarketBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_).m_60913_(0.5F, 360000)
                .m_60955_());
        // The default state faces NORTH and is dry; both properties must be registered in m_7926_
        // for these m_61124_ calls to succeed.
        this.m_49959_(this.m_49965_().m_61090_()
                .m_61124_(f_54117_, Direction.NORTH).m_61124_(BlockStateProperties.f_61362_, false));
    }

    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        return SHAPE;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Only the facing is turned; the waterlogged value is kept as it was.
        return state.m_61124_(f_54117_, rot.m_55954_(state.m_61143_(f_54117_)));
    }
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        // Registers both properties directly without calling super, so the states of this block
        // carry exactly facing and waterlogged.
        pBuilder.m_61104_(f_54117_, BlockStateProperties.f_61362_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        FluidState fluidstate = context.m_43725_().m_6425_(context.m_8083_());
        // True only for exactly Fluids.f_76193_; any other fluid at the target leaves the block
        // dry.
        boolean flag = fluidstate.m_76152_() == Fluids.f_76193_;

        // Both properties of the superclass result are overwritten, so only the context's
        // direction and the water flag decide the placed state.
        return super.m_5573_(context)
                .m_61124_(f_54117_, context.m_8125_().m_122424_())
                .m_61124_(BlockStateProperties.f_61362_, flag);
    }

    @Override
    public @NotNull BlockState m_7417_(BlockState pState, Direction pDirection, BlockState pNeighborState, LevelAccessor pLevel, BlockPos pCurrentPos, BlockPos pNeighborPos) {
        // Survival is checked first, so an unsupported block is replaced without scheduling any
        // water tick; only a surviving waterlogged block schedules one.
        if (!pState.m_60710_(pLevel, pCurrentPos)) {
            return Blocks.f_50016_.m_49966_();
        } else {
            if (pState.m_61143_(BlockStateProperties.f_61362_)) {
                pLevel.m_186469_(pCurrentPos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(pLevel));
            }

            return super.m_7417_(pState, pDirection, pNeighborState, pLevel, pCurrentPos, pNeighborPos);
        }
    }

    @Override
    public @NotNull FluidState m_5888_(BlockState pState) {
        // A waterlogged state reports Fluids.f_76193_ through m_76068_(false); a dry one defers to
        // the superclass.
        return pState.m_61143_(BlockStateProperties.f_61362_) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(pState);
    }


    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // The client side returns SUCCESS at once; the trade container is opened only on the
        // server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;

        if (player instanceof ServerPlayer sPlayer) {
            // The level check guards the data lookup; a ServerPlayer in a level that is not a
            // ServerLevel still gets SUCCESS with nothing opened.
            if (level instanceof ServerLevel serverLevel)
                PlayerBlackMarketData.get(serverLevel).getBlackMarket(sPlayer)
                        .openTradeContainer(sPlayer);

            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.BLACK_MARKET_TILE_ENTITY.m_155264_(pos, state);
    }

    @Override
    public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
        // False for every pathfinding type.
        return false;
    }

    @Nullable
    @Override
    public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(Level level, BlockState state, BlockEntityType<A> blockEntityType) {
        // BlockHelper.getTicker receives the requested type and BLACK_MARKET_TILE_ENTITY; the
        // lambda passes its four arguments unchanged to the static BlackMarketTileEntity.tick.
        return BlockHelper.getTicker(blockEntityType, ModBlocks.BLACK_MARKET_TILE_ENTITY, (lvl, pos, pState, tile) -> BlackMarketTileEntity.tick(lvl, pos, pState, tile));
    }
}
