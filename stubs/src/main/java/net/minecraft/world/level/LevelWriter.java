// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.LevelWriter (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import javax.annotation.Nullable;

public interface LevelWriter {
    boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return this.m_6933_(pos, state, flags, 512);
    }

    boolean m_7471_(BlockPos pos, boolean isMoving);

    default boolean m_46961_(BlockPos pos, boolean dropBlock) {
        return this.m_7740_(pos, dropBlock, null, 512);
    }

    default boolean m_46953_(BlockPos pos, boolean dropBlock, @Nullable Entity entity) {
        return this.m_7740_(pos, dropBlock, entity, 512);
    }

    boolean m_7740_(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft);

    default boolean m_7967_(Entity entity) {
        return false;
    }
}
