// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.LiquidBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.function.Supplier;

public class LiquidBlock extends Block {
    public static final IntegerProperty f_54688_ = IntegerProperty.m_61631_("level", 0, 15);
    private final Supplier<? extends FlowingFluid> supplier;

    public LiquidBlock(Supplier<? extends FlowingFluid> supplier, BlockBehaviour.Properties properties) {
        super(properties);
        this.supplier = supplier;
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54688_, 0));
    }

    public LiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        this(() -> fluid, properties);
    }

    public FlowingFluid getFluid() {
        return this.supplier.get();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54688_);
    }

    /**
     * This stub always returns an empty collision shape. The game's liquid block instead returns a
     * flat standing shape for a source block when the context can stand on the fluid, as striders
     * do on lava.
     */
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Only lava is avoided, and there is no lava here.
        return true;
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        int level = state.m_61143_(f_54688_);
        FlowingFluid fluid = this.getFluid();
        if (level == 0) {
            return fluid.m_76068_(false);
        }
        return fluid.m_75953_(level >= 8 ? 8 : 8 - level, level >= 8);
    }
}
