// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.ChunkMap (only what the mod uses).
package net.minecraft.server.level;

import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.util.Either;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.entity.ChunkStatusUpdateListener;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureManager;
import net.minecraft.world.level.storage.LevelStorageSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableObject;

public class ChunkMap {
    final ServerLevel f_140133_;
    private final ThreadedLevelLightEngine f_140134_;
    private final BlockableEventLoop<Runnable> f_140135_;
    private ChunkGenerator f_140136_;
    private final ChunkProgressListener f_140144_;
    private final StructureManager f_140147_;
    private final int viewDistance;

    public ChunkMap(ServerLevel level, LevelStorageSource.LevelStorageAccess storage, DataFixer fixer, StructureManager structures,
                    Executor dispatcher, BlockableEventLoop<Runnable> mainThread, LightChunkGetter lightChunks,
                    ChunkGenerator generator, ChunkProgressListener progress, ChunkStatusUpdateListener statusListener,
                    Supplier<Boolean> overworldDataStorage, int viewDistance, boolean syncWrites) {
        this.f_140133_ = level;
        // This stub ignores the storage, data fixer, dispatcher, light-chunk getter, status
        // listener, data-storage supplier and sync flag, and builds a bare light engine.
        this.f_140134_ = new ThreadedLevelLightEngine();
        this.f_140135_ = mainThread;
        this.f_140136_ = generator;
        this.f_140144_ = progress;
        this.f_140147_ = structures;
        this.viewDistance = viewDistance;
    }

    /** getDependencyStatus: the stand-in's statuses need nothing of the chunks around */
    protected ChunkStatus m_140262_(ChunkStatus status, int distance) {
        // At distance zero the real method gives the status's parent rather than the status
        // itself, and further out it gives a status chosen by distance.
        return distance == 0 ? status : ChunkStatus.f_62314_;
    }

    /** getChunkRangeFuture: the chunks within the radius, row by row (every chunk of a level is at hand here) */
    protected CompletableFuture<Either<List<ChunkAccess>, ChunkHolder.ChunkLoadingFailure>> m_140210_(ChunkPos center, int radius,
            IntFunction<ChunkStatus> statusAtDistance) {
        List<ChunkAccess> chunks = new ArrayList<>();
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                chunks.add(this.f_140133_.m_6325_(center.f_45578_ + dx, center.f_45579_ + dz));
            }
        }
        return CompletableFuture.completedFuture(Either.left(chunks));
    }

    /** releaseLightTicket: the stand-in keeps no light tickets */
    protected void m_140375_(ChunkPos pos) {
    }

    /** protoChunkToFullChunk: the level's chunks are full chunks already */
    protected CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_140383_(ChunkHolder holder) {
        ChunkPos pos = holder.m_140092_();
        return CompletableFuture.completedFuture(Either.left(this.f_140133_.m_6325_(pos.f_45578_, pos.f_45579_)));
    }

    /** updateChunkTracking: would send the chunk to the player's client; there is none here */
    protected void updateChunkTracking(ServerPlayer player, ChunkPos pos, MutableObject<ClientboundLevelChunkWithLightPacket> packet,
                                       boolean wasLoaded, boolean load) {
    }

    /** getPlayers(ChunkPos, boolean onlyOnEdge): players whose view reaches the chunk */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean onlyOnEdge) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : this.f_140133_.m_6907_()) {
            // This stub measures from the player's current block position, while the real method
            // uses the section each player was last tracked at and only the players in its player
            // map.
            int px = (int) Math.floor(player.m_20185_()) >> 4;
            int pz = (int) Math.floor(player.m_20189_()) >> 4;
            int distance = Math.max(Math.abs(px - pos.f_45578_), Math.abs(pz - pos.f_45579_));
            if (onlyOnEdge ? distance == this.viewDistance : distance <= this.viewDistance) {
                result.add(player);
            }
        }
        return result;
    }
}
