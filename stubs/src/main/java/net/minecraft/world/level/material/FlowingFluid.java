// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.material.FlowingFluid (only what the mod uses).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Carries only the falling and level properties and the height math; unlike the game's class it
 * never ticks or spreads fluid through the world, so flowing water here does not move.
 */
public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty f_75947_ = BooleanProperty.m_61465_("falling");
    public static final IntegerProperty f_75948_ = IntegerProperty.m_61631_("level", 1, 8);

    @Override
    protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) {
        builder.m_61104_(f_75947_);
    }

    public abstract Fluid m_5615_();

    public abstract Fluid m_5613_();

    public FluidState m_75953_(int amount, boolean falling) {
        return this.m_5615_().m_76145_().m_61124_(f_75948_, amount).m_61124_(f_75947_, falling);
    }

    public FluidState m_76068_(boolean falling) {
        return this.m_5613_().m_76145_().m_61124_(f_75947_, falling);
    }

    protected abstract boolean m_6760_();

    protected abstract void m_7456_(LevelAccessor level, BlockPos pos, BlockState state);

    protected abstract int m_6719_(LevelReader level);

    protected abstract int m_6713_(LevelReader level);

    public int m_6886_(Level level, BlockPos pos, FluidState current, FluidState next) {
        return this.m_6718_(level);
    }

    @Override
    public float m_6098_(FluidState state, BlockGetter level, BlockPos pos) {
        return state.m_76152_().m_6212_(level.m_6425_(pos.m_7494_()).m_76152_()) ? 1.0F : state.m_76182_();
    }

    @Override
    public float m_7427_(FluidState state) {
        return state.m_76186_() / 9.0F;
    }

    @Override
    protected float m_6752_() {
        return 100.0F;
    }

    protected static int m_76092_(FluidState state) {
        return state.m_76170_() ? 0 : 8 - Math.min(state.m_76186_(), 8) + (state.m_61143_(f_75947_) ? 8 : 0);
    }
}
