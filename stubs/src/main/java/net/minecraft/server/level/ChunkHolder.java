// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.ChunkHolder (only what the mod uses).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ChunkHolder {
    private final ChunkPos pos;

    public ChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    /** getPos */
    public ChunkPos m_140092_() {
        return this.pos;
    }

    public interface ChunkLoadingFailure {
    }
}
