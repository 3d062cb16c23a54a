// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.material.EmptyFluid (only what the mod uses).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class EmptyFluid extends Fluid {
    @Override
    public Item m_6859_() {
        return Items.f_41852_;
    }

    @Override
    protected boolean m_5486_(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) {
        return true;
    }

    @Override
    public int m_6718_(LevelReader level) {
        return 0;
    }

    @Override
    protected float m_6752_() {
        return 0.0F;
    }

    @Override
    public float m_6098_(FluidState state, BlockGetter level, BlockPos pos) {
        return 0.0F;
    }

    @Override
    public float m_7427_(FluidState state) {
        return 0.0F;
    }

    @Override
    protected BlockState m_5804_(FluidState state) {
        return Blocks.f_50016_.m_49966_();
    }

    @Override
    public boolean m_7444_(FluidState state) {
        return false;
    }

    @Override
    public int m_7430_(FluidState state) {
        return 0;
    }
}
