// Stand-in for Minecraft 1.18.2: net.minecraft.core.SectionPos (only what the mod uses).
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** of(BlockPos) */
    public static SectionPos m_123199_(BlockPos pos) {
        return new SectionPos(m_123171_(pos.m_123341_()), m_123171_(pos.m_123342_()), m_123171_(pos.m_123343_()));
    }

    /** of(ChunkPos, sectionY) */
    public static SectionPos m_123196_(net.minecraft.world.level.ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.f_45578_, sectionY, chunk.f_45579_);
    }

    /** blockToSectionCoord */
    public static int m_123171_(int blockCoord) {
        return blockCoord >> 4;
    }

    /** x */
    public int m_123170_() {
        return this.m_123341_();
    }

    /** y */
    public int m_123206_() {
        return this.m_123342_();
    }

    /** z */
    public int m_123222_() {
        return this.m_123343_();
    }

}
