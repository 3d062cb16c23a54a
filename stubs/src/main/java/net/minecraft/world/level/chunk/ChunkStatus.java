// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.chunk.ChunkStatus (only what the mod uses).
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Either;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureManager;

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

    // getName
    public String m_62467_() {
        return this.name;
    }

    // getRange: how many chunks around the target this status reads; the stand-in's statuses read none.
    public int m_62488_() {
        return 0;
    }

    // generate: the chunk at the middle of the neighbourhood reaches this status; the full status hands it to the
    // finisher, as the game does. The stand-in has no generation steps to run before that.
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_187788_(Executor executor, ServerLevel level,
            ChunkGenerator generator, StructureManager structures, ThreadedLevelLightEngine light,
            Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> finisher,
            List<ChunkAccess> chunks, boolean alwaysGenerate) {
        ChunkAccess chunk = chunks.get(chunks.size() / 2);
        return this == f_62326_ ? finisher.apply(chunk) : CompletableFuture.completedFuture(Either.left(chunk));
    }

    public boolean m_62427_(ChunkStatus other) {
        return this.index >= other.index;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
