// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.LevelReader (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;

import javax.annotation.Nullable;

public interface LevelReader extends CollisionGetter, BlockAndTintGetter {
    boolean m_5776_();

    DimensionType m_6042_();

    boolean m_7232_(int chunkX, int chunkZ);

    @Nullable
    ChunkAccess m_6522_(int chunkX, int chunkZ, ChunkStatus status, boolean load);

    default ChunkAccess m_6325_(int chunkX, int chunkZ) {
        return this.m_6522_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
    }

    default ChunkAccess m_46865_(BlockPos pos) {
        return this.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    default boolean m_46859_(BlockPos pos) {
        return this.m_8055_(pos).m_60795_();
    }

    default boolean m_46805_(BlockPos pos) {
        return this.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** Forge: whether every chunk within range blocks of center is loaded. */
    default boolean isAreaLoaded(BlockPos center, int range) {
        // Unlike Forge, which also returns false when the range around center lies wholly above or
        // below the build height, this checks only chunk columns.
        for (int cx = (center.m_123341_() - range) >> 4; cx <= (center.m_123341_() + range) >> 4; cx++) {
            for (int cz = (center.m_123343_() - range) >> 4; cz <= (center.m_123343_() + range) >> 4; cz++) {
                if (!this.m_7232_(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }
}
