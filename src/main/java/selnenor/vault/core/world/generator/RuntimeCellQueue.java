/*
 * Keeps a bounded set of over-time cell builds running for a vault's pending cells, stored as two
 * parallel coordinate lists that must always be removed from together. Each tick drops cancelled
 * builds, records failures, removes finished cells from the pending lists and cancels stalled
 * builds, and only after that may it scan for new cells to start. Failure counts are kept per
 * region, so a cell that keeps failing is eventually generated all at once.
 */
package selnenor.vault.core.world.generator;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.compound.IntList;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

/**
 * Drains the pending cell list by building cells over time, starting a build for a cell as soon
 * as any of its chunks is loaded.
 *
 * <p>A cell whose build fails is parked for {@link #RETRY_DELAY_TICKS}. After
 * {@link #BUILD_ATTEMPTS_BEFORE_ONE_TICK_PLACEMENT} failed attempts it is placed in one tick
 * once all of its chunks are loaded.
 *
 * <p>{@link #failedCells} is keyed by {@link RegionPos} and lives only in memory.
 */
public final class RuntimeCellQueue {

    /**
     * Minimum gap between start scans while the pending count stays the same.
     */
    private static final long START_SCAN_INTERVAL_TICKS = 10;
    private static final int BUILD_ATTEMPTS_BEFORE_ONE_TICK_PLACEMENT = 3;
    private static final long RETRY_DELAY_TICKS = 40;

    private final List<RuntimeCellBuilder.CellBuild> activeBuilds = new ArrayList<>();
    private final Map<RegionPos, FailedCell> failedCells = new HashMap<>();
    /**
     * -1 never equals a list size, so the first tick after construction or cancelAll always scans.
     */
    private int pendingCountAtLastStartScan = -1;
    private long nextStartScanGameTime;

    /**
     * Drains {@code pendingX/pendingZ} by settling active builds and starting new ones for pending
     * cells with loaded chunks. Once nothing is pending, the queue cancels every build.
     *
     * <p>Returns {@code true} while cells are still pending and {@code false} once the pending
     * list is empty.
     */
    public boolean tick(Vault vault, VirtualWorld world, GridGenerator generator, IntList pendingX, IntList pendingZ, int maxConcurrentBuilds) {
        if (pendingX.isEmpty()) {
            cancelAll();
            return false;
        }

        long gameTime = world.m_46467_();
        // Cancelled builds are removed before settling, so they are neither counted as failures
        // nor treated as finished.
        activeBuilds.removeIf(RuntimeCellBuilder.CellBuild::wasCancelled);
        settleBuilds(pendingX, pendingZ, gameTime);
        dropBuildsWithNothingPlacedOrLoaded();

        // Only scan for new builds when the pending count changed since the last scan or the
        // scan interval elapsed.
        if (pendingX.size() != pendingCountAtLastStartScan || gameTime >= nextStartScanGameTime) {
            startBuildsForLoadedCells(vault, world, generator, pendingX, pendingZ, maxConcurrentBuilds, gameTime);
            pendingCountAtLastStartScan = pendingX.size();
            nextStartScanGameTime = gameTime + START_SCAN_INTERVAL_TICKS;
        }
        return true;
    }

    private void settleBuilds(IntList pendingX, IntList pendingZ, long gameTime) {
        Iterator<RuntimeCellBuilder.CellBuild> iterator = activeBuilds.iterator();
        while (iterator.hasNext()) {
            RuntimeCellBuilder.CellBuild build = iterator.next();

            if (build.hasFailed()) {
                FailedCell previous = failedCells.get(build.getRegion());
                // Attempts count up from 1 per region: a first failure at game time 100 stores (1,
                // 140); after the third, the next scan at or past its retry time uses one-tick
                // placement.
                int attempts = previous == null ? 1 : previous.attempts() + 1;
                VaultMod.LOGGER.warn("Vault cell at {} could not be built over time (attempt {} of {}).", build.getRegion(), attempts, BUILD_ATTEMPTS_BEFORE_ONE_TICK_PLACEMENT);
                failedCells.put(build.getRegion(), new FailedCell(attempts, gameTime + RETRY_DELAY_TICKS));
                iterator.remove();
                continue;
            }
            // Builds still running stay in the list and keep their slot.
            if (!build.isFinished()) {
                continue;
            }
            // Success clears the failure record and removes the region from both pending lists.
            failedCells.remove(build.getRegion());
            removePending(pendingX, pendingZ, build.getRegion());
            iterator.remove();
        }
    }

    // Cancels builds that have neither placed any chunk nor have a loaded chunk left to place.
    private void dropBuildsWithNothingPlacedOrLoaded() {
        // A build that has placed something is kept even if none of its remaining chunks are
        // loaded.
        activeBuilds.removeIf(build -> {
            if (build.hasPlacedAnyChunk() || build.hasLoadedRemainingChunk()) {
                return false;
            }
            build.cancel();
            return true;
        });
    }

    private void startBuildsForLoadedCells(Vault vault, VirtualWorld world, GridGenerator generator, IntList pendingX, IntList pendingZ, int maxConcurrentBuilds, long gameTime) {
        // Builds waiting for unloaded chunks don't take up a slot.
        int effectiveMax = Math.max(1, maxConcurrentBuilds);
        // Example: with a maximum of 2 and two active builds, one waiting for unloaded chunks, one
        // counts and one slot is free; a maximum of 0 or less still allows one.
        int freeSlots = effectiveMax - countBuildsMakingProgress();

        for (int i = 0; i < pendingX.size() && freeSlots > 0; i++) {
            // Each pending entry becomes a region using the generator's CELL_X and CELL_Z values.
            RegionPos region = RegionPos.of(pendingX.get(i), pendingZ.get(i), generator.get(GridGenerator.CELL_X), generator.get(GridGenerator.CELL_Z));
            if (isBuilding(region)) {
                continue;
            }

            FailedCell failed = failedCells.get(region);
            // A failed cell is passed over until its retry time, and while waiting it uses no
            // slot.
            if (failed == null || gameTime >= failed.retryAtGameTime()) {
                // One-tick placement doesn't use a free slot, so several such cells can be placed
                // in one scan.
                if (failed != null && failed.attempts() >= BUILD_ATTEMPTS_BEFORE_ONE_TICK_PLACEMENT) {
                    if (placeInOneTickOnceLoaded(vault, world, generator, region, pendingX, pendingZ)) {
                        i--;
                    }
                } else if (hasAnyLoadedChunk(world, region)) {
                    // A single loaded chunk is enough to start building over time.
                    activeBuilds.add(generator.startBuildingOverTime(vault, world, region));
                    freeSlots--;
                }
            }
        }
    }

    /**
     * Only builds not waiting for unloaded chunks are counted, which is what limits new starts.
     */
    private int countBuildsMakingProgress() {
        int count = 0;
        for (RuntimeCellBuilder.CellBuild build : activeBuilds) {
            if (!build.isWaitingForUnloadedChunks()) {
                count++;
            }
        }
        return count;
    }

    private boolean isBuilding(RegionPos region) {
        for (RuntimeCellBuilder.CellBuild build : activeBuilds) {
            if (build.getRegion().equals(region)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null from m_7131_ is treated as not loaded; any non-null chunk in the region is enough.
     */
    private static boolean hasAnyLoadedChunk(VirtualWorld world, RegionPos region) {
        for (ChunkPos chunk : GridGenerator.getChunksOf(region)) {
            if (world.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null) {
                return true;
            }
        }
        return false;
    }

    // Returns true if it placed this cell (so the caller can rescan the same pending slot for
    // another cell that shifted into it), false if the chunks aren't all loaded yet.
    private boolean placeInOneTickOnceLoaded(Vault vault, VirtualWorld world, GridGenerator generator, RegionPos region, IntList pendingX, IntList pendingZ) {
        boolean allChunksLoaded = GridGenerator.getChunksOf(region).stream()
                .allMatch(chunk -> world.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null);
        if (!allChunksLoaded) {
            return false;
        }

        VaultMod.LOGGER.warn("Vault cell at {} kept failing to build over time; placing it in one go now that its chunks are loaded.", region);
        // Generation runs inside IZonedWorld.runWithBypass with true and finishes before the
        // region leaves the pending lists.
        IZonedWorld.runWithBypass(world, true, () -> generator.generate(vault, world, region));
        failedCells.remove(region);
        removePending(pendingX, pendingZ, region);
        return true;
    }

    /**
     * Cancels every build and forgets all failed cells.
     */
    public void cancelAll() {
        activeBuilds.forEach(RuntimeCellBuilder.CellBuild::cancel);
        activeBuilds.clear();
        failedCells.clear();
        // Resetting the count forces a start scan on the next tick that has pending cells.
        pendingCountAtLastStartScan = -1;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private record FailedCell(int attempts, long retryAtGameTime) {
    }

    // Removes the first pending entry at the region's coordinates, keeping the order of the rest.
    private static void removePending(IntList pendingX, IntList pendingZ, RegionPos region) {
        // Matches both lists by index, so they must stay the same length and aligned; a region
        // that isn't found leaves them unchanged.
        for (int i = 0; i < pendingX.size(); i++) {
            if (pendingX.get(i) == region.m_123341_() && pendingZ.get(i) == region.m_123343_()) {
                pendingX.remove(i);
                pendingZ.remove(i);
                return;
            }
        }
    }

}
