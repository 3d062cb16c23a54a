/*
 * Horizontally facing, waterloggable workstation block backed by AlchemyTableTileEntity. A
 * server-side click first hands the items left inside the station back to the player, then runs
 * the station potion refill for that player and opens the station's menu, sending the block
 * position along. When the block is replaced by a different block, the contents the station still
 * holds are dropped into the world and cleared before the superclass removes the block entity. The
 * outline is a thin top slab on a narrower base, and mobs never path through it.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.AlchemyTableTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.bottle.PotionFill;
import selnenor.vault.util.VoxelUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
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
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

public class AlchemyTableBlock extends HorizontalDirectionalBlock implements EntityBlock, SimpleWaterloggedBlock {
    /**
     * Top slab: the full 16 by 16 footprint, from height 5 to 8 in pixel units.
     */
    public static final VoxelShape SHAPE = Block.m_49796_(0, 5, 0, 16, 8, 16);
    /**
     * Base: inset one pixel on each side, from the floor up to height 5, where it meets the slab's
     * underside.
     */
    public static final VoxelShape SHAPE2 = Block.m_49796_(1, 0, 1, 15, 5, 15);

    public AlchemyTableBlock() {
        super(BlockBehaviour.Properties
            .m_60939_(Material.f_76278_)
            .m_60918_(SoundType.f_56742_)
            .m_60978_(0.5F)
            .m_60955_());

        // The default state faces north and is dry; both properties must also be added in the
        // builder below, or setting them here throws.
        this.m_49959_(((this.m_49965_().m_61090_())
            .m_61124_(f_54117_, Direction.NORTH))
            .m_61124_(BlockStateProperties.f_61362_, false));
    }


    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        pBuilder.m_61104_(f_54117_, BlockStateProperties.f_61362_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        FluidState fluidState = context.m_43725_().m_6425_(context.m_8083_());
        // Waterlogged only when the fluid already at the placement spot has the water fluid type;
        // any other fluid leaves the table dry.
        boolean flag = fluidState.m_76152_() == Fluids.f_76193_;

        // Faces opposite the placing player's horizontal direction, so the front points back
        // toward the player.
        return super.m_5573_(context)
            .m_61124_(f_54117_, context.m_8125_().m_122424_())
            .m_61124_(BlockStateProperties.f_61362_, flag);
    }

    @Override
    @NotNull
    public BlockState m_7417_(BlockState pState, Direction pDirection, BlockState pNeighborState, LevelAccessor pLevel, BlockPos pCurrentPos, BlockPos pNeighborPos) {
        // A state that can no longer survive at this position turns into air.
        if (!pState.m_60710_(pLevel, pCurrentPos)) {
            return Blocks.f_50016_.m_49966_();
        } else {
            // A waterlogged table schedules a water tick so surrounding water keeps updating
            // around it.
            if (pState.m_61143_(BlockStateProperties.f_61362_)) {
                pLevel.m_186469_(pCurrentPos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(pLevel));
            }

            return super.m_7417_(pState, pDirection, pNeighborState, pLevel, pCurrentPos, pNeighborPos);
        }
    }

    @Override
    @NotNull
    public FluidState m_5888_(BlockState pState) {
        // Reports a still water source while waterlogged; false selects the non-falling source
        // state.
        return pState.m_61143_(BlockStateProperties.f_61362_) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(pState);
    }

    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        // Every state and facing shares one outline, rebuilt from the two boxes on each call.
        return VoxelUtils.combineAll(BooleanOp.f_82695_, SHAPE, SHAPE2);
    }

    @Override
    @Nonnull
    public InteractionResult m_6227_(@Nonnull BlockState state, Level level, @Nonnull BlockPos pos, @Nonnull Player player, InteractionHand hand, BlockHitResult hit) {
        // The client only acknowledges the click; all inventory work and menu opening happen on
        // the server.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        } else {
            if (player instanceof ServerPlayer sPlayer) {
                BlockEntity tile = level.m_7702_(pos);
                if (tile instanceof AlchemyTableTileEntity station) {
                    // Runs before the menu opens, so whatever the station still holds is returned
                    // to the player first.
                    station.handBackLeftInside(sPlayer);

                    PotionFill.refillAtStation(sPlayer);
                    // The only extra data sent with the menu is the block position.
                    NetworkHooks.openGui(sPlayer, station, buffer -> buffer.m_130064_(pos));

                    return InteractionResult.SUCCESS;
                } else {
                    // A missing or different block entity still reports success but opens nothing.
                    return InteractionResult.SUCCESS;
                }
            } else {
                return InteractionResult.SUCCESS;
            }
        }
    }

    @Override
    public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
        // Mobs never treat this block as passable, whatever the path type.
        return false;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only when the block itself changes; a plain state change such as rotation or
        // waterlogging keeps the contents.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity tile = level.m_7702_(pos);
            if (tile instanceof AlchemyTableTileEntity station) {
                // Drops every leftover stack at the position and then empties the container so
                // each stack exists only once. Neighbours reading an output signal from this block
                // are updated afterwards.
                Containers.m_19002_(level, pos, station.getLeftInside());
                station.getLeftInside().m_6211_();
                level.m_46717_(pos, this);
            }
        }
        // Called last, so the block entity still exists while its contents are dropped.
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.ALCHEMY_TABLE_TILE_ENTITY.m_155264_(pos, state);
    }
}
