/*
 * Client-side singleton that caches structure preview data per structure id and assembles it from
 * numbered byte chunks sent by the server. A caller registers with requestStructure, which answers
 * at once from the cache or records a callback and an empty assembly buffer. handleIncomingChunk
 * fills that buffer, and once every chunk has arrived it joins them in index order, decompresses
 * the NBT, then caches and delivers the result. A NOT_FOUND or ERROR status ends the request
 * early, and is cached only when a callback was waiting. cleanupStaleRequests drops old buffers,
 * and clearCache disposes everything.
 */
package selnenor.vault.client.gui.helper;

import selnenor.vault.network.message.ClientboundStructurePreviewDataMessage;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StructurePreviewCache {

    private static final int MAX_CACHE_SIZE = 15;
    /**
     * A pending assembly older than this, 10 seconds, counts as stale.
     */
    private static final long CHUNK_TIMEOUT_MS = 10000;

    /**
     * Created on the first getInstance call.
     */
    private static StructurePreviewCache instance;

    // Access-ordered LRU cache; evicted entries are disposed.
    private final Map<ResourceLocation, StructurePreviewData> cache = new LinkedHashMap<>(15, 0.75f, true) {
        // Because the map is access-ordered, both get and put refresh an entry, so the eldest
        // entry is the least recently used one. When a put brings the map to 16 entries, that
        // eldest entry is disposed and removed, which keeps at most 15.
        @Override
        protected boolean removeEldestEntry(Map.Entry<ResourceLocation, StructurePreviewData> eldest) {
            if (size() > MAX_CACHE_SIZE) {
                eldest.getValue().dispose();
                return true;
            }
            return false;
        }
    };

    /**
     * An id is pending exactly while it has a buffer here.
     */
    private final Map<ResourceLocation, ChunkAssemblyBuffer> pendingChunks = new ConcurrentHashMap<>();
    private final Map<ResourceLocation, Consumer<StructurePreviewData>> completionCallbacks = new ConcurrentHashMap<>();

    private StructurePreviewCache() {}

    public static StructurePreviewCache getInstance() {
        if (instance == null) {
            instance = new StructurePreviewCache();
        }
        return instance;
    }

    @Nullable
    public StructurePreviewData get(ResourceLocation structureId) {
        return cache.get(structureId);
    }

    public boolean has(ResourceLocation structureId) {
        return cache.containsKey(structureId);
    }

    public boolean isPending(ResourceLocation structureId) {
        return pendingChunks.containsKey(structureId);
    }

    /**
     * A cached id, including a cached error entry, answers immediately. Otherwise a repeat request
     * replaces both the callback and the buffer, which discards any chunks already received.
     */
    public void requestStructure(ResourceLocation structureId, Consumer<StructurePreviewData> onComplete) {
        if (has(structureId)) {
            onComplete.accept(get(structureId));
            return;
        }

        completionCallbacks.put(structureId, onComplete);
        pendingChunks.put(structureId, new ChunkAssemblyBuffer());
    }

    public void handleIncomingChunk(ResourceLocation structureId, ClientboundStructurePreviewDataMessage.Status status,
                                     int chunkIndex, int totalChunks, byte[] chunkData, Vec3i size) {
        if (status == ClientboundStructurePreviewDataMessage.Status.NOT_FOUND ||
            status == ClientboundStructurePreviewDataMessage.Status.ERROR) {
            pendingChunks.remove(structureId);
            Consumer<StructurePreviewData> callback = completionCallbacks.remove(structureId);
            if (callback != null) {
                StructurePreviewData errorData = new StructurePreviewData(structureId, status);
                cache.put(structureId, errorData);
                callback.accept(errorData);
            }
            return;
        }

        // Chunks for an id with no request still get a buffer, so unrequested data is assembled
        // and cached, but no one is notified.
        ChunkAssemblyBuffer buffer = pendingChunks.get(structureId);
        if (buffer == null) {
            buffer = new ChunkAssemblyBuffer();
            pendingChunks.put(structureId, buffer);
        }

        buffer.addChunk(chunkIndex, totalChunks, chunkData, size);

        if (buffer.isComplete()) {
            pendingChunks.remove(structureId);

            byte[] fullData = buffer.assemble();
            CompoundTag nbt = ClientboundStructurePreviewDataMessage.decompressNbt(fullData);

            StructurePreviewData previewData;
            // A failed decompression becomes an ERROR entry, so the waiting caller still gets an
            // answer.
            if (nbt != null) {
                previewData = new StructurePreviewData(structureId, nbt, buffer.size);
            } else {
                previewData = new StructurePreviewData(structureId,
                    ClientboundStructurePreviewDataMessage.Status.ERROR);
            }

            cache.put(structureId, previewData);

            Consumer<StructurePreviewData> callback = completionCallbacks.remove(structureId);
            if (callback != null) {
                callback.accept(previewData);
            }
        }
    }

    public void clearCache() {
        for (StructurePreviewData data : cache.values()) {
            data.dispose();
        }
        cache.clear();
        pendingChunks.clear();
        completionCallbacks.clear();
    }

    /**
     * Expired buffers are removed together with their callbacks, and those callbacks are never
     * invoked.
     */
    public void cleanupStaleRequests() {
        long now = System.currentTimeMillis();
        pendingChunks.entrySet().removeIf(entry -> {
            if (now - entry.getValue().startTime > CHUNK_TIMEOUT_MS) {
                completionCallbacks.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }

    private static class ChunkAssemblyBuffer {
        private final long startTime = System.currentTimeMillis();
        private byte[][] chunks;
        private int receivedCount = 0;
        private int totalChunks = -1;
        private Vec3i size;

        /**
         * The first chunk fixes the chunk count, the array and the size, and later chunks' totals
         * and sizes are ignored. Out-of-range or repeated indexes are dropped without being
         * counted. For example, with a total of 3, receiving index 1 twice counts once.
         */
        void addChunk(int chunkIndex, int total, byte[] data, Vec3i size) {
            if (totalChunks == -1) {
                totalChunks = total;
                chunks = new byte[total][];
                this.size = size;
            }

            if (chunkIndex >= 0 && chunkIndex < totalChunks && chunks[chunkIndex] == null) {
                chunks[chunkIndex] = data;
                receivedCount++;
            }
        }

        /**
         * If the first chunk announces a total of 0, the buffer never completes and stays pending
         * until the timeout.
         */
        boolean isComplete() {
            return totalChunks > 0 && receivedCount == totalChunks;
        }

        /**
         * Chunks are joined in index order, and null slots are skipped.
         */
        byte[] assemble() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (byte[] chunk : chunks) {
                if (chunk != null) {
                    baos.write(chunk, 0, chunk.length);
                }
            }
            return baos.toByteArray();
        }
    }
}
