// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.chunk.ChunkStatus (only what the mod uses).
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    public static final ChunkStatus f_62314_ = new ChunkStatus("empty", 0);
    public static final ChunkStatus f_62326_ = new ChunkStatus("full", 1);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public int m_62445_() {
        return this.index;
    }

    public boolean m_62427_(ChunkStatus other) {
        return this.index >= other.index;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
