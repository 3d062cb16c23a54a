// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.SimpleWaterloggedBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public interface SimpleWaterloggedBlock extends BucketPickup, LiquidBlockContainer {
    @Override
    default boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return !state.m_61143_(BlockStateProperties.f_61362_) && fluid == Fluids.f_76193_;
    }

    @Override
    default boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluidState) {
        if (!state.m_61143_(BlockStateProperties.f_61362_) && fluidState.m_76152_() == Fluids.f_76193_) {
            if (!level.m_5776_()) {
                level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61362_, true), 3);
                level.m_186469_(pos, fluidState.m_76152_(), fluidState.m_76152_().m_6718_(level));
            }
            return true;
        }
        return false;
    }

    @Override
    default ItemStack m_142598_(LevelAccessor level, BlockPos pos, BlockState state) {
        if (state.m_61143_(BlockStateProperties.f_61362_)) {
            level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61362_, false), 3);
            return new ItemStack(Items.f_42447_);
        }
        return ItemStack.f_41583_;
    }
}
