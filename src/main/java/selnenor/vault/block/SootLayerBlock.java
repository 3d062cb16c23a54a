/*
 * Implements a falling block made of up to 8 stacked soot layers, each adding 2/16 of height.
 * Shapes come from SHAPE_BY_LAYER indexed by LAYERS, and living entities collide one layer lower
 * so they sink in. A neighbour update schedules ticks for every soot block stacked above. A tick
 * whose support below is open space or a partial soot stack turns the whole column above into
 * FallingSootEntity instances. Placing soot onto soot raises the layer count.
 */
package selnenor.vault.block;

import selnenor.vault.entity.entity.FallingSootEntity;

import java.util.Arrays;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SootLayerBlock extends FallingBlock {

    //Block.m_49796_(x1, y1, z1, x2, y2, z2) -> values between 0 and 16
    private static final int MAX_LAYERS = 8;
    public static final IntegerProperty LAYERS = BlockStateProperties.f_61417_;
    /**
     * Nine entries, index 0 to 8: entry l is a full-width box 2*l sixteenths high, so 4 layers
     * make a half block. Index 0 is a zero-height box, reached only by the living-entity collision
     * case.
     */
    protected static final VoxelShape[] SHAPE_BY_LAYER = new VoxelShape[MAX_LAYERS + 1];

    static {
        Arrays.setAll(SHAPE_BY_LAYER, l -> Block.m_49796_(0.0, 0.0, 0.0, 16.0, 2 * l, 16.0));
    }

    public SootLayerBlock(Properties properties) {
        super(properties);
        // A newly placed block starts as a single layer.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(LAYERS, 1));
    }

    @Override
    public int m_6248_(BlockState state, BlockGetter reader, BlockPos pos) {
        return 0x312E2B;
    }

    @Override
    public void m_6807_(BlockState state, Level worldIn, BlockPos pos, BlockState oldState, boolean isMoving) {
        // Only a real change of block schedules the tick, after the m_7198_ delay; a layer count
        // change on existing soot does not.
        if (state.m_60734_() != oldState.m_60734_()) {
            worldIn.m_186460_(pos, this, this.m_7198_());
        }
    }

    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        return SHAPE_BY_LAYER[pState.m_61143_(LAYERS)];
    }

    @Override
    public VoxelShape m_5939_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        // Living entities collide with the shape one layer lower: 3 layers block them at 4/16
        // instead of 6/16, and a single layer gives the zero-height index 0. Other contexts use
        // the full m_5940_ shape.
        if (pContext instanceof EntityCollisionContext c) {
            Entity e = c.m_193113_();
            if (e instanceof LivingEntity) {
                return SHAPE_BY_LAYER[pState.m_61143_(LAYERS) - 1];
            }
        }
        return m_5940_(pState, pLevel, pPos, pContext);
    }

    @Override
    public VoxelShape m_7947_(BlockState pState, BlockGetter pReader, BlockPos pPos) {
        return SHAPE_BY_LAYER[pState.m_61143_(LAYERS)];
    }

    @Override
    public VoxelShape m_5909_(BlockState pState, BlockGetter pReader, BlockPos pPos, CollisionContext pContext) {
        return SHAPE_BY_LAYER[pState.m_61143_(LAYERS)];
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter blockGetter, BlockPos pos, PathComputationType pathType) {
        // Land paths pass through stacks of at most 4 layers, which is half a block; every other
        // path type is refused.
        if (pathType == PathComputationType.LAND) {
            return state.m_61143_(LAYERS) <= 4;
        } else {
            return false;
        }
    }

    @Override
    public boolean m_7923_(BlockState state) {
        return true;
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState facingState, LevelAccessor world,
                                  BlockPos currentPos, BlockPos otherPos) {
        // On a ServerLevel, walks upward from the block above and schedules a tick for each
        // consecutive soot block, stopping at the first state that isn't this block. A disturbance
        // at the bottom thus makes the whole stack re-check its support.
        if (world instanceof ServerLevel serverLevel) {
            BlockPos pos = currentPos.m_7494_();
            BlockState state1 = world.m_8055_(pos);
            while (state1.m_60713_(this)) {
                serverLevel.m_186460_(pos, this, this.m_7198_());
                pos = pos.m_7494_();
                state1 = serverLevel.m_8055_(pos);
            }
        }
        return super.m_7417_(state, direction, facingState, world, currentPos, otherPos);
    }

    @Override
    public void m_7458_(BlockState state, ServerLevel level, BlockPos pos, Random pRand) {
        BlockState below = level.m_8055_(pos.m_7495_());
        // Nothing falls unless the block below counts as space for FallingSootEntity or is soot
        // with a count other than 8. Positions whose y is below m_141937_ also stay put.
        if (!(FallingSootEntity.isSpaceBelow(below) || hasIncompleteSootBelow(below)) || pos.m_123342_() < level.m_141937_()) {
            return;
        }
        // the whole stack of soot above falls together
        while (state.m_60713_(this)) {
            // Each block in turn spawns its own entity, which is handed to m_6788_; the walk stops
            // at the first state above that isn't this block.
            FallingSootEntity fallingblockentity = FallingSootEntity.fall(level, pos, state);
            this.m_6788_(fallingblockentity);
            pos = pos.m_7494_();
            state = level.m_8055_(pos);
        }
    }

    private boolean hasIncompleteSootBelow(BlockState state) {
        // Soot below with 8 layers counts as solid support; any other count lets soot above fall
        // onto it.
        return state.m_60713_(this) && state.m_61143_(LAYERS) != 8;
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState blockstate = context.m_43725_().m_8055_(context.m_8083_());
        // When the target already holds soot, the result is that soot with one more layer, capped
        // at 8: 5 becomes 6, and 8 stays 8. Otherwise the inherited placement applies.
        if (blockstate.m_60713_(this)) {
            int i = blockstate.m_61143_(LAYERS);
            return blockstate.m_61124_(LAYERS, Math.min(8, i + 1));
        } else {
            return super.m_5573_(context);
        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(LAYERS);
    }

    @Override
    public boolean m_6864_(BlockState pState, BlockPlaceContext pUseContext) {
        int i = pState.m_61143_(LAYERS);
        // Holding this block's item lets a stack below 8 layers take more soot; with any other
        // item, only a single layer gives way.
        if (pUseContext.m_43722_().m_150930_(this.m_5456_()) && i < 8) {
            return true;
        } else {
            return i == 1;
        }
    }

    @Override
    public void m_142072_(Level level, BlockState state, BlockPos pos, Entity entity, float height) {
        int layers = state.m_61143_(LAYERS);
        // Passes the fall height on with a factor of 0.3 when there are more than 2 layers, else
        // 1.0: 3 layers give 0.3, and 2 layers give 1.0.
        entity.m_142535_(height, layers > 2 ? 0.3F : 1.0F, DamageSource.f_19315_);
    }

}
