/*
 * Thin ground cover with a WATERLOGGED flag that reports a water fluid state when set. It has a
 * 1-unit-tall shape from m_5940_ and Shapes.m_83040_() from m_5939_. It can only sit where the
 * block below offers something on its top face. Placement is refused otherwise, and the block
 * becomes the default state of Blocks.f_50016_ once that support is gone. On the client, dry
 * blocks now and then emit rising particles.
 */
package selnenor.vault.block;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

public class AshenSmokeBlock extends Block implements SimpleWaterloggedBlock {
    private static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;
    /**
     * 1 unit of 16 tall, returned by m_5940_ for every state.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D);
    
    public AshenSmokeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts dry; m_5573_ replaces this with a value read from the fluid at the placement
        // position.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        super.m_7926_(pBuilder);
        // WATERLOGGED must be registered for the m_61124_ and m_61143_ calls on it to work.
        pBuilder.m_61104_(WATERLOGGED);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        FluidState fluidstate = context.m_43725_().m_6425_(context.m_8083_());
        // Waterlogged only if the fluid at the target is exactly Fluids.f_76193_; any other fluid
        // leaves it dry.
        BlockState state = this.m_49966_().m_61124_(WATERLOGGED, fluidstate.m_76152_() == Fluids.f_76193_);

        // Returning null when the support check fails cancels the placement, so this method never
        // yields an unsupported state.
        if (state.m_60710_(context.m_43725_(), context.m_8083_())) {
            return state;
        }

        return null;
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // A waterlogged state reports Fluids.f_76193_ through m_76068_(false); a dry one defers to
        // the superclass.
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader levelReader, BlockPos pos) {
        BlockPos belowPos = pos.m_7495_();
        BlockState belowState = levelReader.m_8055_(belowPos);

        // can survive if the block below has anything on its top face, or if that top face is sturdy
        return !belowState.m_60812_(levelReader, belowPos).m_83263_(Direction.UP).m_83281_() ||
               belowState.m_60783_(levelReader, belowPos, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState, LevelAccessor level, BlockPos currentPos, BlockPos facingPos) {
        // The water tick is scheduled before the survival check, so it is queued even when the
        // block then replaces itself.
        if (state.m_61143_(WATERLOGGED)) {
            level.m_186469_(currentPos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }

        if (!state.m_60710_(level, currentPos)) {
            return Blocks.f_50016_.m_49966_();
        } else {
            return super.m_7417_(state, facing, facingState, level, currentPos, facingPos);
        }
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // AIR always passes; every other type takes the superclass answer.
        switch(type) {
            case AIR: return true;
            default: return super.m_7357_(state, level, pos, type);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public void m_7100_(BlockState state, Level level, BlockPos pos, Random random) {
        // Nothing is emitted while waterlogged; otherwise particles appear on about one call in
        // eight (nextInt(8) == 0).
        if (!state.m_61143_(WATERLOGGED)) {
            if (random.nextInt(8) == 0) {
                // Horizontal offsets fall within ±0.3 of the block centre, and the height falls
                // between 0.15 and 0.45 above the block base. For example, nextDouble() = 0.5
                // gives exactly the centre, x + 0.5.
                double x = pos.m_123341_() + 0.5D + 0.6D * (random.nextDouble() - 0.5D);
                double y = pos.m_123342_() + 0.15D + 0.3D * random.nextDouble();
                double z = pos.m_123343_() + 0.5D + 0.6D * (random.nextDouble() - 0.5D);

                // Only vertical speed is set, between 0.02 and 0.03, so the particles drift
                // straight up.
                level.m_7106_(ParticleTypes.f_123777_, x, y, z, 0.0D, 0.02 + 0.01D * random.nextDouble(), 0.0D);
            }
        }
    }
}
