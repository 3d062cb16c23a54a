// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.ServerChunkCache (only what the mod uses): the level's chunks, with region tickets that
// keep them loaded (everything stays loaded here, the tickets are only counted).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

import javax.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;

public class ServerChunkCache extends ChunkSource {
    public final ServerLevel f_8329_;
    public final ChunkMap f_8325_;
    private final Map<Long, Integer> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.f_8329_ = level;
        this.f_8325_ = new ChunkMap(level, null, null, null, Runnable::run, null, null, null, null, null, () -> true, 10, false);
    }

    @Override
    @Nullable
    public ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return this.f_8329_.m_6325_(chunkX, chunkZ);
    }

    /** getChunkNow */
    @Override
    @Nullable
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return this.f_8329_.m_6325_(chunkX, chunkZ);
    }

    /** blockChanged: would resend the block to watching clients; none here */
    public void m_8450_(BlockPos pos) {
    }

    /** addRegionTicket */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        this.tickets.merge(pos.m_45588_(), 1, Integer::sum);
    }

}
