// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.material.WaterFluid (only what the mod uses).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public abstract class WaterFluid extends FlowingFluid {
    @Override
    public Fluid m_5615_() {
        return Fluids.f_76192_;
    }

    @Override
    public Fluid m_5613_() {
        return Fluids.f_76193_;
    }

    @Override
    public Item m_6859_() {
        return Items.f_42447_;
    }

    @Override
    protected boolean m_6760_() {
        return true;
    }

    /**
     * Does nothing here; the game's water drops the replaced block's items before flowing in.
     */
    @Override
    protected void m_7456_(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    @Override
    protected int m_6719_(LevelReader level) {
        return 4;
    }

    @Override
    protected int m_6713_(LevelReader level) {
        return 1;
    }

    @Override
    public int m_6718_(LevelReader level) {
        return 5;
    }

    @Override
    protected boolean m_5486_(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) {
        // Uses sameness where the game uses the water fluid tag, so another fluid tagged water is
        // replaceable here but not in the game.
        return direction == Direction.DOWN && !fluid.m_6212_(this);
    }

    @Override
    public boolean m_6212_(Fluid fluid) {
        return fluid == Fluids.f_76193_ || fluid == Fluids.f_76192_;
    }

    @Override
    protected BlockState m_5804_(FluidState state) {
        return Blocks.f_49990_.m_49966_().m_61124_(LiquidBlock.f_54688_, m_76092_(state));
    }

    public static class Flowing extends WaterFluid {
        @Override
        protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.m_7180_(builder);
            builder.m_61104_(f_75948_);
        }

        @Override
        public int m_7430_(FluidState state) {
            return state.m_61143_(f_75948_);
        }

        @Override
        public boolean m_7444_(FluidState state) {
            return false;
        }
    }

    public static class Source extends WaterFluid {
        @Override
        public int m_7430_(FluidState state) {
            return 8;
        }

        @Override
        public boolean m_7444_(FluidState state) {
            return true;
        }
    }
}
