/*
 * Collects per-vault tick timing and sync traffic in a static map keyed by vault ID, shared across
 * every caller in the process. record folds each tick's duration and SyncSample into a
 * MutableStats accumulator, while get, getAll and getTop hand out Snapshot records that derive
 * millisecond and per-packet averages from the totals. A vault without an ID is never tracked.
 * reset drops all accumulators, so counting starts again from the next recorded tick.
 */
package selnenor.vault.core.vault;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class VaultLagStats {
    private static final Map<UUID, MutableStats> STATS = new HashMap<>();

    private VaultLagStats() {
    }

    /**
     * Passing SyncSample.EMPTY still adds a sample, which pulls the sync averages down without
     * adding packets or bytes.
     */
    public static void record(Vault vault, long tickNanos, SyncSample syncSample) {
        if (!vault.has(Vault.ID)) {
            return;
        }

        UUID vaultId = vault.get(Vault.ID);
        // An accumulator is created on a vault's first recorded tick; until then get returns an
        // all-zero Snapshot for that ID.
        MutableStats stats = STATS.computeIfAbsent(vaultId, ignored -> new MutableStats(vaultId));
        stats.record(tickNanos, syncSample);
    }

    public static Snapshot get(UUID vaultId) {
        MutableStats stats = STATS.get(vaultId);
        return stats == null ? Snapshot.empty(vaultId) : stats.snapshot();
    }

    public static List<Snapshot> getAll() {
        List<Snapshot> snapshots = new ArrayList<>();
        for (MutableStats stats : STATS.values()) {
            snapshots.add(stats.snapshot());
        }
        return snapshots;
    }

    /**
     * Ranks by average sync time, highest first, and breaks ties by average tick time, highest
     * first: vaults at 2.0 ms sync with 5.0 ms tick and 2.0 ms sync with 8.0 ms tick come out with
     * the 8.0 ms one first. A negative limit makes Stream.limit throw.
     */
    public static List<Snapshot> getTop(int limit) {
        return getAll().stream()
                .sorted(Comparator.comparingDouble(Snapshot::averageSyncMillis).reversed()
                        .thenComparing(Comparator.comparingDouble(Snapshot::averageTickMillis).reversed()))
                .limit(limit)
                .toList();
    }

    public static void reset() {
        STATS.clear();
    }

    public record SyncSample(long nanos, int packets, long payloadBytes) {
        public static final SyncSample EMPTY = new SyncSample(0L, 0, 0L);
    }

    public record Snapshot(
            UUID vaultId,
            long samples,
            long totalTickNanos,
            long totalSyncNanos,
            long maxTickNanos,
            long maxSyncNanos,
            long totalSyncPackets,
            long totalPayloadBytes,
            long lastTickNanos,
            long lastSyncNanos,
            long lastPayloadBytes,
            long lastUpdatedMillis
    ) {
        public static Snapshot empty(UUID vaultId) {
            return new Snapshot(vaultId, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }

        /**
         * Divides total time by sample count, so 3 samples totalling 6,000,000 ns give 2.0 ms;
         * with zero samples the guard returns 0.0 instead of dividing 0.0 by zero into NaN.
         */
        public double averageTickMillis() {
            return samples == 0L ? 0.0D : nanosToMillis(totalTickNanos) / samples;
        }

        public double averageSyncMillis() {
            return samples == 0L ? 0.0D : nanosToMillis(totalSyncNanos) / samples;
        }

        public double maxTickMillis() {
            return nanosToMillis(maxTickNanos);
        }

        public double maxSyncMillis() {
            return nanosToMillis(maxSyncNanos);
        }

        public double lastTickMillis() {
            return nanosToMillis(lastTickNanos);
        }

        public double lastSyncMillis() {
            return nanosToMillis(lastSyncNanos);
        }

        /**
         * Averages bytes per packet rather than per tick, so it divides by totalSyncPackets: 3
         * packets carrying 900 bytes give 300.0.
         */
        public double averagePayloadBytes() {
            return totalSyncPackets == 0L ? 0.0D : (double) totalPayloadBytes / totalSyncPackets;
        }

        public double averagePacketsPerTick() {
            return samples == 0L ? 0.0D : (double) totalSyncPackets / samples;
        }

        public boolean hasSamples() {
            return samples > 0L;
        }
    }

    /**
     * Divides in floating point, so 1,500,000 ns becomes 1.5 ms instead of being truncated to 1.
     */
    private static double nanosToMillis(long nanos) {
        return nanos / 1_000_000.0D;
    }

    /**
     * Running totals for one vault; only record changes them, and snapshot copies every field into
     * a Snapshot record.
     */
    private static final class MutableStats {
        private final UUID vaultId;

        private long samples;
        private long totalTickNanos;
        private long totalSyncNanos;
        private long maxTickNanos;
        private long maxSyncNanos;
        private long totalSyncPackets;
        private long totalPayloadBytes;
        private long lastTickNanos;
        private long lastSyncNanos;
        private long lastPayloadBytes;
        private long lastUpdatedMillis;

        private MutableStats(UUID vaultId) {
            this.vaultId = vaultId;
        }

        private void record(long tickNanos, SyncSample syncSample) {
            this.samples++;
            this.totalTickNanos += tickNanos;
            this.totalSyncNanos += syncSample.nanos();
            // Both maxima start at 0 and only rise, so they hold the largest value seen since this
            // accumulator was created.
            this.maxTickNanos = Math.max(maxTickNanos, tickNanos);
            this.maxSyncNanos = Math.max(maxSyncNanos, syncSample.nanos());
            this.totalSyncPackets += syncSample.packets();
            this.totalPayloadBytes += syncSample.payloadBytes();
            this.lastTickNanos = tickNanos;
            this.lastSyncNanos = syncSample.nanos();
            this.lastPayloadBytes = syncSample.payloadBytes();
            this.lastUpdatedMillis = System.currentTimeMillis();
        }

        private Snapshot snapshot() {
            return new Snapshot(vaultId, samples, totalTickNanos, totalSyncNanos, maxTickNanos, maxSyncNanos,
                    totalSyncPackets, totalPayloadBytes, lastTickNanos, lastSyncNanos, lastPayloadBytes,
                    lastUpdatedMillis);
        }
    }
}
