// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.chunk.LevelChunkSection (only what the mod uses).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * One 16x16x16 section of a chunk, addressed by local coordinates 0..15. Writes go straight into the chunk's
 * storage, with no block updates and no block-entity handling (as a section write does).
 */
public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int bottomBlockY;

    LevelChunkSection(ChunkAccess chunk, int bottomBlockY) {
        this.chunk = chunk;
        this.bottomBlockY = bottomBlockY;
    }

    private BlockPos at(int x, int y, int z) {
        return new BlockPos(this.chunk.m_7697_().m_45604_() + (x & 15), this.bottomBlockY + (y & 15), this.chunk.m_7697_().m_45605_() + (z & 15));
    }

    public int m_62973_() {
        return this.bottomBlockY;
    }

    public BlockState m_62982_(int x, int y, int z) {
        return this.chunk.m_8055_(this.at(x, y, z));
    }

    public FluidState m_63007_(int x, int y, int z) {
        return this.m_62982_(x, y, z).m_60819_();
    }

    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        return this.m_62991_(x, y, z, state, true);
    }

    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean useLocks) {
        return this.chunk.setStateRaw(this.at(x, y, z), state);
    }

    public boolean m_188008_() {
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    if (!this.m_62982_(x, y, z).m_60795_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
