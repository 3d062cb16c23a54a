// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.chunk.ChunkSource (only what the mod uses).
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

public abstract class ChunkSource implements AutoCloseable {
    @Nullable
    public abstract ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load);

    @Nullable
    public abstract LevelChunk m_7131_(int chunkX, int chunkZ);

    @Nullable
    public LevelChunk m_62227_(int chunkX, int chunkZ, boolean load) {
        return (LevelChunk) this.m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, load);
    }

    public boolean m_5563_(int chunkX, int chunkZ) {
        // Always true, unlike Minecraft, which checks for a loaded full chunk.
        return true;
    }

    @Override
    public void close() {
    }
}
