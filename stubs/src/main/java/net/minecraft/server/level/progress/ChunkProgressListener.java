// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.progress.ChunkProgressListener (only what the mod uses).
package net.minecraft.server.level.progress;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;

import javax.annotation.Nullable;

public interface ChunkProgressListener {
    /** updateSpawnPos */
    void m_7647_(ChunkPos pos);

    /** onStatusChange */
    void m_5511_(ChunkPos pos, @Nullable ChunkStatus status);

    /** start */
    void m_141974_();

    /** stop */
    void m_7646_();
}
