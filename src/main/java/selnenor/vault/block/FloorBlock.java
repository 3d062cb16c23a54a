/*
 * Provides a thin floor layer that can hold water, tracked by a WATERLOGGED property that defaults
 * to false. Placement sets that property from the fluid already at the position, and a waterlogged
 * state reports a fluid state and schedules fluid ticks when neighbours change. Support is checked
 * through m_7898_ against the block below, and m_7417_ swaps the block for the f_50016_ default
 * state once m_60710_ fails. Its outline is a one-sixteenth-high slab, while m_5939_ always
 * returns Shapes.m_83040_().
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class FloorBlock extends Block implements SimpleWaterloggedBlock {
    private static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;
    /**
     * The box covers the full 16 by 16 footprint and only 1 of 16 units in height.
     */
    private static final VoxelShape SHAPE = m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D);

    public FloorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // States derived from the default therefore start with WATERLOGGED false.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // The property must be registered here, or setting WATERLOGGED on a state would fail.
        builder.m_61104_(WATERLOGGED);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext blockPlaceContext) {
        // For example, placing where the fluid type is f_76193_ gives WATERLOGGED true; any other
        // fluid, or none, gives false.
        return this.m_49966_().m_61124_(WATERLOGGED, blockPlaceContext.m_43725_().m_6425_(blockPlaceContext.m_8083_()).m_76152_() == Fluids.f_76193_);
    }

    @Override
    public FluidState m_5888_(BlockState blockState) {
        return blockState.m_61143_(WATERLOGGED).booleanValue() ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(blockState);
    }

    @Override
    public VoxelShape m_5940_(BlockState blockState, BlockGetter blockGetter, BlockPos blockPos, CollisionContext collisionContext) {
        return SHAPE;
    }

    @Override
    public BlockState m_7417_(BlockState blockState, Direction direction, BlockState neighborState, LevelAccessor levelAccessor, BlockPos blockPos, BlockPos neighborPos) {
        if (blockState.m_61143_(WATERLOGGED).booleanValue()) {
            // Each neighbour update on a waterlogged state schedules a fluid tick at this
            // position, using the fluid's own delay for this level.
            levelAccessor.m_186469_(blockPos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(levelAccessor));
        }

        // When m_60710_ fails, the block becomes the f_50016_ default state instead of going
        // through the normal neighbour handling.
        return !blockState.m_60710_(levelAccessor, blockPos) ? Blocks.f_50016_.m_49966_() : super.m_7417_(blockState, direction, neighborState, levelAccessor, blockPos, neighborPos);
    }

    public boolean m_7898_(BlockState blockState, LevelReader levelReader, BlockPos blockPos) {
        BlockPos belowPos = blockPos.m_7495_();
        BlockState belowState = levelReader.m_8055_(belowPos);
        // Passes if either test holds: the below block's m_60812_ shape on its UP side is not
        // m_83281_, or m_60783_ holds for the below block's UP face.
        return !belowState.m_60812_(levelReader, belowPos).m_83263_(Direction.UP).m_83281_() || belowState.m_60783_(levelReader, belowPos, Direction.UP);
    }

    @Override
    public boolean m_7357_(BlockState blockState, BlockGetter blockGetter, BlockPos blockPos, PathComputationType pathComputationType) {
        // With AIR and f_60443_ false this is true; every other case defers to the superclass.
        return pathComputationType == PathComputationType.AIR && !this.f_60443_ || super.m_7357_(blockState, blockGetter, blockPos, pathComputationType);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Returned for every state and context, regardless of the outline shape above.
        return Shapes.m_83040_();
    }
}
