// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.FallingBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import java.util.Random;

/** A block that falls (as a falling-block entity) when the block below it is free. */
public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        level.m_186460_(pos, this, this.m_7198_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        level.m_186460_(pos, this, this.m_7198_());
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public void m_7458_(BlockState state, ServerLevel level, BlockPos pos, Random random) {
        if (m_53241_(level.m_8055_(pos.m_7495_())) && pos.m_123342_() >= level.m_141937_()) {
            FallingBlockEntity entity = FallingBlockEntity.m_201971_(level, pos, state);
            this.m_6788_(entity);
        }
    }

    protected void m_6788_(FallingBlockEntity entity) {
    }

    protected int m_7198_() {
        return 2;
    }

    /**
     * Unlike Minecraft, a fire block below does not count as free here, so nothing falls into
     * fire.
     */
    public static boolean m_53241_(BlockState state) {
        return state.m_60795_() || state.m_60767_().m_76332_() || state.m_60767_().m_76336_();
    }

    public int m_6248_(BlockState state, BlockGetter level, BlockPos pos) {
        return -16777216;
    }
}
