/*
 * Caches one configured template per region so concurrent generators build each region's template
 * once and then share it. getOrCreate reads the map without locking, and only on a miss takes a
 * per-region lock object, rechecks, builds the template and queues the region in insertion order.
 * evictIfNecessary trims by that queue, while evictIdle trims by last access time. Removals drop
 * the region's lock along with its entry. getDebugSnapshot exposes per-entry timing, access counts
 * and section statistics.
 */
package selnenor.vault.core.world.generator.cache;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.generator.layout.GridLayout;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.template.EmptyTemplate;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.configured.ChunkedTemplate;
import selnenor.vault.core.world.template.configured.ConfiguredTemplate;
import selnenor.vault.core.world.template.configured.SectionedTemplate;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;

public final class ConcurrentGridCache {

    private final int capacity;
    /**
     * Only non-empty templates are stored; a region whose layout yields the empty template is
     * rebuilt on every call.
     */
    private final ConcurrentMap<RegionPos, CacheEntry> cache = new ConcurrentHashMap<>();
    /**
     * Lock objects are created on demand per region and removed on eviction, so a thread holding a
     * stale one retries.
     */
    private final ConcurrentMap<RegionPos, Object> regionLocks = new ConcurrentHashMap<>();
    /**
     * Holds insertion order, not access order, so capacity eviction drops the earliest-built entry
     * even if it is still being read.
     */
    private final ConcurrentLinkedQueue<RegionPos> insertionOrder = new ConcurrentLinkedQueue<>();

    public ConcurrentGridCache(int capacity) {
        // Negative capacity is clamped to zero; with zero, each newly cached template is evicted
        // right after insertion but still returned to its caller.
        this.capacity = Math.max(0, capacity);
    }

    public ConfiguredTemplate getOrCreate(RegionPos region, GridLayout layout, Vault vault, ChunkRandom random) {
        // Lock-free fast path: a hit only updates the entry's access time and count.
        CacheEntry existing = this.cache.get(region);
        if (existing != null) {
            existing.touch();
            return existing.template;
        }

        Object regionLock = this.regionLocks.computeIfAbsent(region, key -> new Object());
        synchronized (regionLock) {
            // The lock may have been removed by an eviction while this thread waited; retry with the
            // current one.
            if (this.regionLocks.get(region) != regionLock) {
                return this.getOrCreate(region, layout, vault, random);
            }

            // The second check under the lock catches a template another thread built while this
            // one waited, so the build below is not repeated.
            existing = this.cache.get(region);
            if (existing != null) {
                existing.touch();
                return existing.template;
            }

            PlacementSettings settings = new PlacementSettings(
                    new ProcessorContext(vault, random)
            ).setFlags(3);

            // Listeners receive the settings before the layout and configure step use them.
            CommonEvents.TEMPLATE_CONFIGURATION.invoke(settings, vault, random, region);
            ConfiguredTemplate created = layout.getAt(vault, region, random, settings)
                    .configure(ChunkedTemplate::new, settings);

            if (created.getParent() == EmptyTemplate.INSTANCE) {
                // The two-argument remove drops the lock only if it is still the one this thread
                // holds.
                this.regionLocks.remove(region, regionLock);
                return created;
            }

            this.cache.put(region, new CacheEntry(created));
            this.insertionOrder.offer(region);
            // Runs while this region's lock is held, so it may remove other regions' locks; their
            // waiters recheck through the identity test above.
            this.evictIfNecessary();
            return created;
        }
    }

    private void evictIfNecessary() {
        // Example: capacity 2 holding A then B; inserting C makes the size 3, so A is polled and
        // removed, leaving B and C.
        while (this.cache.size() > this.capacity) {
            RegionPos oldest = this.insertionOrder.poll();
            // Another thread may have put its entry but not yet queued it; returning here avoids
            // spinning on an empty queue.
            if (oldest == null) {
                return;
            }

            this.cache.remove(oldest);
            this.regionLocks.remove(oldest);
        }
    }

    public int evictIdle(long maxIdleNanos) {
        if (maxIdleNanos <= 0L) {
            return 0;
        }

        // Example: now 10000 and maxIdleNanos 3000 give cutoff 7000; an entry last touched at 6500
        // is evicted, one touched at 7000 is kept.
        long cutoff = System.nanoTime() - maxIdleNanos;
        int evicted = 0;
        for (Map.Entry<RegionPos, CacheEntry> entry : this.cache.entrySet()) {
            if (entry.getValue().lastAccessNanos >= cutoff) {
                continue;
            }

            // The conditional remove skips an entry replaced since iteration read it, so only the
            // idle entry itself is removed and counted.
            if (this.cache.remove(entry.getKey(), entry.getValue())) {
                this.regionLocks.remove(entry.getKey());
                this.insertionOrder.remove(entry.getKey());
                evicted++;
            }
        }

        return evicted;
    }

    public DebugSnapshot getDebugSnapshot() {
        List<EntrySnapshot> entries = this.cache.entrySet().stream()
                .map(entry -> EntrySnapshot.of(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparingInt((EntrySnapshot entry) -> entry.region().m_123341_())
                        .thenComparingInt(entry -> entry.region().m_123343_()))
                .toList();
        return new DebugSnapshot(this.capacity, entries);
    }

    public void clear() {
        this.cache.clear();
        this.regionLocks.clear();
        this.insertionOrder.clear();
    }

    private static final class CacheEntry {
        private final ConfiguredTemplate template;
        private final long createdNanos;
        /**
         * Starts at 1 to count the call that created the entry.
         */
        private final AtomicInteger accessCount = new AtomicInteger(1);
        /**
         * Volatile because touch runs outside any lock while evictIdle and snapshots read it from
         * other threads.
         */
        private volatile long lastAccessNanos;

        private CacheEntry(ConfiguredTemplate template) {
            long now = System.nanoTime();
            this.template = template;
            this.createdNanos = now;
            this.lastAccessNanos = now;
        }

        private void touch() {
            this.lastAccessNanos = System.nanoTime();
            this.accessCount.incrementAndGet();
        }
    }

    public record DebugSnapshot(int capacity, List<EntrySnapshot> entries) {
    }

    public record EntrySnapshot(RegionPos region, ResourceLocation templateId, long createdNanos, long lastAccessNanos,
            int accessCount, String sectionStatus, int sectionCount, int tileCount, int entityCount) {

        private static EntrySnapshot of(RegionPos region, CacheEntry entry) {
            // A parent template without a key yields a null id.
            ResourceLocation templateId = entry.template.getParent().getKey() == null ? null
                    : entry.template.getParent().getKey().getId();
            // Templates other than ChunkedTemplate report "not_sectioned" with zero counts.
            SectionedTemplate.DebugSnapshot sections = entry.template instanceof ChunkedTemplate chunked
                    ? chunked.getSectionedTemplateDebugSnapshot()
                    : new SectionedTemplate.DebugSnapshot("not_sectioned", 0, 0, 0);
            return new EntrySnapshot(region, templateId, entry.createdNanos, entry.lastAccessNanos,
                    entry.accessCount.get(), sections.status(), sections.sectionCount(), sections.tileCount(),
                    sections.entityCount());
        }
    }
}
