// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.LevelReader (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.dimension.DimensionType;

public interface LevelReader extends CollisionGetter, BlockAndTintGetter {
    boolean m_5776_();

    DimensionType m_6042_();

    boolean m_7232_(int chunkX, int chunkZ);

    int m_7469_();

    default boolean m_46859_(BlockPos pos) {
        return this.m_8055_(pos).m_60795_();
    }

    default boolean m_46805_(BlockPos pos) {
        return this.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }
}
