// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.LiquidBlockContainer (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public interface LiquidBlockContainer {
    boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid);

    boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluidState);
}
