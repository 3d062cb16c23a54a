/*
 * Tracks chunk throughput: a running count plus an exponential moving average of the time between
 * chunks, from which a live chunks-per-second rate is read. Each recordChunk call increments the
 * count, logs totals in non-production environments at most once per five-second interval, and
 * then folds the gap since the previous call into the average. Atomic fields let several threads
 * record at once.
 */
package selnenor.vault.core.world.template;

import selnenor.vault.VaultMod;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.fml.loading.FMLEnvironment;

public class Performance {
    private static final int PRINT_INTERVAL = 5000;
    private static final double SMOOTHING_FACTOR = 0.001;
    private static final double RETENTION_FACTOR = 0.999;

    private final AtomicInteger chunkCount = new AtomicInteger(0);
    private final long startTimeMs = System.currentTimeMillis();
    private final AtomicLong lastPrintTimeMs = new AtomicLong(startTimeMs);
    private volatile int lastPrintedCount = 0;
    private final AtomicLong nanosecondsPerChunk = new AtomicLong(0);
    private final AtomicLong lastChunkTimeNs = new AtomicLong(System.nanoTime());

    public double getChunksPerSecond() {
        long nspc = nanosecondsPerChunk.get();
        // This inverts the average gap: 2,000,000 ns per chunk gives 500 chunks per second, and
        // while the average is still 0 it reports 0.
        return nspc > 0 ? 1_000_000_000.0 / nspc : 0;
    }

    public int getTotalChunks() {
        return chunkCount.get();
    }

    public void recordChunk() {
        int currentCount = chunkCount.incrementAndGet();

        if (!FMLEnvironment.production) {
            logPerformanceIfNeeded(currentCount);
        }

        updateRealTimeMetrics();
    }

    private void logPerformanceIfNeeded(int currentCount) {
        long currentTimeMs = System.currentTimeMillis();
        long lastPrintTimeValue = lastPrintTimeMs.get();

        // Only the thread whose compareAndSet succeeds logs, so concurrent callers do not print
        // the same interval twice.
        if (lastPrintTimeValue + PRINT_INTERVAL < currentTimeMs
                && lastPrintTimeMs.compareAndSet(lastPrintTimeValue, currentTimeMs)) {
            long elapsedTimeMs = currentTimeMs - startTimeMs;
            double averageChunksPerSecond = (1000.0 * currentCount) / elapsedTimeMs;

            int chunksSinceLastPrint = currentCount - lastPrintedCount;
            // This divides by the nominal 5000 ms, not by the measured time since the last print.
            double recentChunksPerSecond = (1000.0 * chunksSinceLastPrint) / PRINT_INTERVAL;

            VaultMod.LOGGER.info(String.format(
                "Performance: chunks: %d, elapsed: %dms, avg: %.2f/s, recent: %.2f/s, realtime: %.2f/s",
                currentCount, elapsedTimeMs, averageChunksPerSecond, recentChunksPerSecond,
                getChunksPerSecond()
            ));

            lastPrintedCount = currentCount;
            lastPrintTimeMs.set(currentTimeMs);
        }
    }

    private void updateRealTimeMetrics() {
        long currentTimeNs = System.nanoTime();
        // getAndSet swaps in the new timestamp and returns the old one in one step, so each gap is
        // counted by exactly one caller.
        long deltaTimeNs = currentTimeNs - lastChunkTimeNs.getAndSet(currentTimeNs);
        // Exponential moving average of the time between chunks
        nanosecondsPerChunk.updateAndGet(current ->
            (long)(current * RETENTION_FACTOR + SMOOTHING_FACTOR * deltaTimeNs));
    }
}
