/*
 * Collects block entities inside a bounding box that pass a filter. It visits only the chunk
 * columns the box overlaps, and only chunks that are already loaded. The result is a new list,
 * which is empty when nothing matches.
 */
package selnenor.vault.world;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Loaded block entities scanned in their chunks instead of per-blockpos lookups across the whole bounds volume. */
public final class LoadedBlockEntities {
    private LoadedBlockEntities() {
    }

    public static List<BlockEntity> inBox(Level level, BoundingBox box, Predicate<BlockEntity> filter) {
        List<BlockEntity> found = new ArrayList<>();

        // Block coordinates become chunk coordinates, so a box spanning x from -5 to 20 visits
        // chunk columns -1, 0 and 1.
        int minChunkX = SectionPos.m_123171_(box.m_162395_());
        int maxChunkX = SectionPos.m_123171_(box.m_162399_());
        int minChunkZ = SectionPos.m_123171_(box.m_162398_());
        int maxChunkZ = SectionPos.m_123171_(box.m_162401_());

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
                // A null chunk is not loaded, so it contributes nothing.
                if (chunk == null) {
                    continue;
                }

                // Only loaded block entities count: chunks are not force-loaded just to find out.
                for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                    // Chunks at the edge can stick out of the box, so the position test runs first
                    // and the filter only sees block entities inside the box.
                    if (box.m_71051_(blockEntity.m_58899_()) && filter.test(blockEntity)) {
                        found.add(blockEntity);
                    }
                }
            }
        }

        return found;
    }
}
