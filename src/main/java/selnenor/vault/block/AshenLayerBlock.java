/*
 * Models a stackable ash layer whose height is held in LAYERS, starting at 1 and capped at
 * MAX_LAYERS (8). A static table maps each layer count to a full-width box that is 2 units tall
 * per layer. Every shape method indexes that table by the current count, except m_5939_, which
 * drops living entities one layer lower. Placing this block onto an existing ash block adds a
 * layer instead of a new block. When m_7417_ runs and the survival check fails, the block becomes
 * the default state of Blocks.f_50016_.
 */
package selnenor.vault.block;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AshenLayerBlock extends Block {
    private static final int MAX_LAYERS = 8;
    public static final IntegerProperty LAYERS = BlockStateProperties.f_61417_;

    /**
     * Sized MAX_LAYERS + 1 so that index 0 exists; it holds a zero-height box, which m_5939_ uses
     * when a living entity stands in a one-layer block (1 - 1 = 0).
     */
    protected static final VoxelShape[] SHAPE_BY_LAYER = new VoxelShape[MAX_LAYERS + 1];
    static {
        // Entry l is 2*l units tall out of 16: l=1 gives 2, l=4 gives 8, and l=8 gives 16.
        Arrays.setAll(SHAPE_BY_LAYER, l -> Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 2.0D * l, 16.0D));
    }

    public AshenLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks start at one layer, the thinnest non-empty shape in the table.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(LAYERS, 1));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE_BY_LAYER[state.m_61143_(LAYERS)];
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only an entity context can be checked for a LivingEntity; any other context falls
        // through to the full-height shape from m_5940_.
        if (context instanceof EntityCollisionContext entityContext) {
            Entity entity = entityContext.m_193113_();
            if (entity instanceof LivingEntity) {
                // living entities sink one layer into the ash
                return SHAPE_BY_LAYER[state.m_61143_(LAYERS) - 1];
            }
        }

        return m_5940_(state, level, pos, context);
    }

    @Override
    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) {
        return SHAPE_BY_LAYER[state.m_61143_(LAYERS)];
    }

    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE_BY_LAYER[state.m_61143_(LAYERS)];
    }

    @Override
    public boolean m_7923_(BlockState state) {
        return true;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Only LAND passes, and only up to 4 layers (8 units); 5 or more layers, and every other
        // type, report false.
        switch (type) {
        case LAND:
            return state.m_61143_(LAYERS) <= 4;
        default:
            return false;
        }
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Reads the state already at the target position; if it is this block, the placement
        // stacks onto it, e.g. 3 layers become 4, while Math.min keeps 8 at 8.
        BlockState blockstate = context.m_43725_().m_8055_(context.m_8083_());

        if (blockstate.m_60713_(this)) {
            int layers = blockstate.m_61143_(LAYERS);
            return blockstate.m_61124_(LAYERS, Math.min(MAX_LAYERS, layers + 1));
        }

        // Any other target falls back to the superclass result for a fresh block.
        return super.m_5573_(context);
    }

    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        int layers = state.m_61143_(LAYERS);

        // Holding this block's own item allows replacement below 8 layers, which is what lets
        // m_5573_ stack; any other item can replace only a one-layer block.
        if (context.m_43722_().m_150930_(this.m_5456_()) && layers < 8) {
            return true;
        }

        return layers == 1;
    }

    @Override
    public boolean m_7898_(BlockState pState, LevelReader pLevel, BlockPos pPos) {
        BlockState belowState = pLevel.m_8055_(pPos.m_7495_());
        // Survives on a block whose shape below is full on its upward face, or on another ash
        // block at MAX_LAYERS, so a stack only continues from a full ash block.
        return  Block.m_49918_(belowState.m_60812_(pLevel, pPos.m_7495_()), Direction.UP) ||
                belowState.m_60713_(this) && belowState.m_61143_(LAYERS) == MAX_LAYERS;
    }

    @Override
    public BlockState m_7417_(BlockState pState, Direction pFacing, BlockState pFacingState, LevelAccessor pLevel, BlockPos pCurrentPos, BlockPos pFacingPos) {
        // An unsupported block replaces itself; a supported one leaves the decision to the
        // superclass.
        if (!pState.m_60710_(pLevel, pCurrentPos)) {
            return Blocks.f_50016_.m_49966_();
        } else {
            return super.m_7417_(pState, pFacing, pFacingState, pLevel, pCurrentPos, pFacingPos);
        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // LAYERS must be registered here, or every m_61143_ and m_61124_ call on it above would
        // fail to find the property.
        builder.m_61104_(LAYERS);
    }
}
