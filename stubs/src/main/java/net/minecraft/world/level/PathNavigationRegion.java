// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.PathNavigationRegion (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import javax.annotation.Nullable;

/** A read-only window of a level between two corners; outside it everything reads as air. */
public class PathNavigationRegion implements BlockGetter {
    protected final Level f_47164_;
    private final BlockPos min;
    private final BlockPos max;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.f_47164_ = level;
        this.min = new BlockPos(Math.min(from.m_123341_(), to.m_123341_()), Math.min(from.m_123342_(), to.m_123342_()), Math.min(from.m_123343_(), to.m_123343_()));
        this.max = new BlockPos(Math.max(from.m_123341_(), to.m_123341_()), Math.max(from.m_123342_(), to.m_123342_()), Math.max(from.m_123343_(), to.m_123343_()));
    }

    /**
     * Clips to the exact box between the corners; Minecraft's region instead covers every chunk
     * column the corners span, at all heights within the build limit.
     */
    private boolean inside(BlockPos pos) {
        return pos.m_123341_() >= this.min.m_123341_() && pos.m_123341_() <= this.max.m_123341_()
            && pos.m_123342_() >= this.min.m_123342_() && pos.m_123342_() <= this.max.m_123342_()
            && pos.m_123343_() >= this.min.m_123343_() && pos.m_123343_() <= this.max.m_123343_();
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return this.inside(pos) ? this.f_47164_.m_7702_(pos) : null;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return this.inside(pos) ? this.f_47164_.m_8055_(pos) : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return this.m_8055_(pos).m_60819_();
    }

    @Override
    public int m_141928_() {
        return this.f_47164_.m_141928_();
    }

    @Override
    public int m_141937_() {
        return this.f_47164_.m_141937_();
    }
}
