/*
 * Computes, for pools with given weights and a number of rolls, the multinomial chance of each way
 * the rolls can fall among the pools. It then turns these into running totals, sorted so that
 * splits putting more rolls into low-weight pools come first. Each table is indexed by a split's
 * position in fillSplits' enumeration, which splitIndex recomputes arithmetically, so
 * cumulativeChance jumps straight to a split's entry. On server start, tables for roll counts up
 * to PRECOMPUTED_MAX_ROLLS are built for every supported registered table's weights and swapped in
 * as one immutable map. Other lookups are built lazily into a concurrent cache that every rebuild
 * and server stop empties.
 */
package selnenor.vault.core.world.loot.generator;

import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.loot.LootPool;
import selnenor.vault.core.world.loot.LootTable;

import it.unimi.dsi.fastutil.ints.IntArrays;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Registers the static handlers below on the Forge event bus so they run on server start and stop.
 */
@Mod.EventBusSubscriber
public final class TieredLootRarityTables {
    /**
     * Rolling up to this many times reads a precomputed table instead of building one on demand.
     */
    public static final int PRECOMPUTED_MAX_ROLLS = 54;

    /**
     * Tables built on demand, keyed by weights and roll count; entries stay until the next rebuild
     * or server stop.
     */
    private static final Map<LateTableKey, double[]> LATE_TABLES = new ConcurrentHashMap<>();

    /**
     * The work is identical for every table sharing these weights, so they share one result.
     */
    private static volatile Map<PoolWeights, double[][]> precomputedTables = Map.of();

    private TieredLootRarityTables() {
    }

    /**
     * Builds the tables for the registered loot tables when the server starts; server stop clears
     * them.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        rebuild();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // With both maps emptied, the next start has no old tables to reuse and builds everything
        // again.
        precomputedTables = Map.of();
        LATE_TABLES.clear();
    }

    public static void rebuildIfServerRunning() {
        // Without a running server nothing is built; the next server start builds instead.
        if (ServerLifecycleHooks.getCurrentServer() != null) {
            rebuild();
        }
    }

    public static double cumulativeChance(double[] poolWeights, int rolls, int[] rollsPerPool) {
        // A split that does not account for exactly rolls draws has no entry, so it reads as
        // chance 0; rollsPerPool is read as one count per weight, in weight order.
        if (Arrays.stream(rollsPerPool).sum() != rolls) {
            return 0;
        }

        // The entry is this split's chance plus that of every split sorted ahead of it in
        // buildTable.
        return tableFor(poolWeights, rolls)[splitIndex(rolls, rollsPerPool)];
    }

    private static void rebuild() {
        // Read once so that tables for weights still in use carry over instead of being
        // recomputed.
        Map<PoolWeights, double[][]> oldTables = precomputedTables;
        Map<PoolWeights, double[][]> newTables = new HashMap<>();
        // Split counts depend only on roll and pool counts, not weights, so they are built once
        // per pool count and shared by every weighting of that size.
        Map<Integer, double[][]> splitsByPoolCount = new HashMap<>();

        for (LootTableKey key : VaultRegistry.LOOT_TABLE.getKeys()) {
            for (LootTable table : key.getMap().values()) {
                if (!TieredLootTableGenerator.supports(table)) {
                    continue;
                }

                // Only the first entry's pool sets the weights; tables with equal weight lists in
                // the same order share one table set.
                PoolWeights weights = PoolWeights.of(table.getEntries().get(0).getPool());

                newTables.computeIfAbsent(weights, ignored -> {
                    double[][] kept = oldTables.get(weights);
                    if (kept != null) {
                        return kept;
                    }

                    return buildTables(ignored.weights(),
                            splitsByPoolCount.computeIfAbsent(ignored.weights().length,
                                    TieredLootRarityTables::exactSplitCountsUpToPrecomputedMax));
                });
            }
        }

        // Published as an immutable copy in one volatile write, and the late cache starts empty
        // after each rebuild.
        precomputedTables = Map.copyOf(newTables);
        LATE_TABLES.clear();
    }

    /**
     * Reads the precomputed table for these weights and roll count, or builds and caches one.
     */
    private static double[] tableFor(double[] poolWeights, int rolls) {
        // The key wraps the caller's array without copying it, so that array must not change while
        // cached.
        PoolWeights weights = new PoolWeights(poolWeights);

        double[][] precomputed = precomputedTables.get(weights);
        // Precomputed arrays cover roll counts 0 through PRECOMPUTED_MAX_ROLLS, so larger counts
        // or unlisted weights fall through to the late cache.
        if (precomputed != null && rolls < precomputed.length) {
            return precomputed[rolls];
        }

        return LATE_TABLES.computeIfAbsent(new LateTableKey(weights, rolls),
                ignored -> buildTable(poolWeights, rolls, exactSplitCounts(rolls, poolWeights.length)));
    }

    private static double[][] exactSplitCountsUpToPrecomputedMax(int poolCount) {
        double[][] tables = new double[PRECOMPUTED_MAX_ROLLS + 1][];
        for (int rolls = 0; rolls <= PRECOMPUTED_MAX_ROLLS; rolls++) {
            tables[rolls] = exactSplitCounts(rolls, poolCount);
        }
        return tables;
    }

    private static double[][] buildTables(double[] poolWeights, double[][] exactSplitCountsByRollCount) {
        double[][] tables = new double[exactSplitCountsByRollCount.length][];
        for (int rolls = 0; rolls < tables.length; rolls++) {
            tables[rolls] = buildTable(poolWeights, rolls, exactSplitCountsByRollCount[rolls]);
        }
        return tables;
    }

    private static double[] buildTable(double[] poolWeights, int rolls, double[] exactSplitCounts) {
        double totalWeight = Arrays.stream(poolWeights).sum();
        // Each pool's share and its inverse; weights 3 and 1 give shares 0.75 and 0.25 and
        // multipliers 4/3 and 4.
        double[] multipliers = Arrays.stream(poolWeights).map(weight -> totalWeight / weight).toArray();
        double[] poolAverages = Arrays.stream(poolWeights).map(weight -> weight / totalWeight).toArray();
        double[][] poolAveragePowers = new double[poolWeights.length][rolls + 1];
        for (int pool = 0; pool < poolWeights.length; pool++) {
            for (int count = 0; count <= rolls; count++) {
                poolAveragePowers[pool][count] = Math.pow(poolAverages[pool], count);
            }
        }

        int splitCount = exactSplitCounts.length;
        double[] logMultipliers = new double[splitCount];
        double[] chanceProducts = new double[splitCount];
        // exactSplitCounts must come from forEachSplit with the same rolls and pool count, so both
        // arrays follow one split order.
        int[] nextSplit = {0};
        forEachSplit(rolls, poolWeights.length, split -> {
            double log = 0;
            double product = 1;
            for (int pool = 0; pool < split.length; pool++) {
                // A roll in a low-weight pool lowers the score more: under weights 3 and 1, split
                // [0,1] scores -4 and split [1,0] scores -4/3.
                log -= multipliers[pool] * split[pool];
                product *= poolAveragePowers[pool][split[pool]];
            }
            logMultipliers[nextSplit[0]] = log;
            // Multinomial chance of this exact split: orderings times each share raised to its
            // roll count, so [0,1] gets 0.25 and [1,0] gets 0.75.
            chanceProducts[nextSplit[0]] = exactSplitCounts[nextSplit[0]] * product;
            nextSplit[0]++;
        });

        int[] luckiestFirst = new int[splitCount];
        for (int i = 0; i < splitCount; i++) {
            luckiestFirst[i] = i;
        }
        // Lowest scores first; the merge sort is stable, so tied splits keep enumeration order.
        IntArrays.mergeSort(luckiestFirst, (left, right) -> Double.compare(logMultipliers[left], logMultipliers[right]));

        double[] cumulative = new double[splitCount];
        double sum = 0;
        // Weights 3 and 1 with one roll give the table [0.25, 1.0]; the last sorted split reaches
        // the full total.
        for (int split : luckiestFirst) {
            cumulative[split] = sum + chanceProducts[split];
            sum = cumulative[split];
        }
        return cumulative;
    }

    /**
     * For each split, in enumeration order, the number of roll orderings that produce it.
     */
    private static double[] exactSplitCounts(int rolls, int poolCount) {
        // Exact BigInteger factorials, since any factorial past 20 overflows a long.
        BigInteger[] factorials = new BigInteger[rolls + 1];
        factorials[0] = BigInteger.ONE;
        for (int number = 1; number <= rolls; number++) {
            factorials[number] = factorials[number - 1].multiply(BigInteger.valueOf(number));
        }

        double[] counts = new double[splitTotal(rolls, poolCount)];
        Map<List<Integer>, Double> byPools = new HashMap<>();
        int[] nextSplit = {0};

        forEachSplit(rolls, poolCount, split -> {
            // The coefficient depends only on the multiset of counts, so sorted counts key a
            // cache; [2,1,0] and [0,1,2] share one value.
            List<Integer> pools = Arrays.stream(split).sorted().boxed().toList();
            counts[nextSplit[0]++] = byPools.computeIfAbsent(pools, forPools -> {
                BigInteger denominator = BigInteger.ONE;
                for (int forPool : forPools) {
                    denominator = denominator.multiply(factorials[forPool]);
                }
                // rolls! over the product of each pool's factorial, exact before conversion: 3
                // rolls split 2, 1, 0 give 6 over 2, which is 3.
                return factorials[rolls].divide(denominator).doubleValue();
            });
        });

        return counts;
    }

    private static void forEachSplit(int rolls, int poolCount, Consumer<int[]> consumer) {
        // One array is overwritten for every split, so a consumer must read or copy it before
        // returning.
        fillSplits(0, rolls, 0, new int[poolCount], consumer);
    }

    private static void fillSplits(int appliedRolls, int rolls, int pool, int[] split, Consumer<int[]> consumer) {
        if (pool == split.length) {
            consumer.accept(split);
            return;
        }

        // The last pool takes whatever rolls remain, so every split sums to rolls.
        if (pool == split.length - 1) {
            split[pool] = rolls - appliedRolls;
            fillSplits(rolls, rolls, pool + 1, split, consumer);
        } else {
            // Counts rise in ascending order, so 2 rolls over 2 pools yield [0,2], [1,1], [2,0].
            for (int forPool = 0; forPool <= rolls - appliedRolls; forPool++) {
                split[pool] = forPool;
                fillSplits(appliedRolls + forPool, rolls, pool + 1, split, consumer);
            }
        }
    }

    private static int splitTotal(int rolls, int poolCount) {
        // Stars-and-bars count of splits; zero pools have only the empty split.
        return poolCount == 0 ? 1 : (int) combinations(rolls + poolCount - 1, poolCount - 1);
    }

    private static int splitIndex(int rolls, int[] split) {
        long index = 0;
        int remaining = rolls;

        for (int pool = 0; pool < split.length - 1; pool++) {
            int forPool = split.length - pool - 1;
            // Adds the splits enumerated earlier with a smaller count at this pool, summed as a
            // difference of two binomials. Example with 1 roll over 2 pools: [0,1] maps to 2 - 2 =
            // 0 and [1,0] to 2 - 1 = 1.
            index += combinations(remaining + forPool, forPool)
                    - combinations(remaining - split[pool] + forPool, forPool);
            remaining -= split[pool];
        }

        return (int) index;
    }

    private static long combinations(int number, int choose) {
        long result = 1;

        for (int term = 1; term <= choose; term++) {
            // After step term the result equals C(number - choose + term, term), so each division
            // is exact.
            result = result * (number - choose + term) / term;
        }

        return result;
    }

    public record PoolWeights(double[] weights) {
        private static PoolWeights of(LootPool pool) {
            // Weights follow the iteration order of the pool's children map.
            return new PoolWeights(pool.getChildren().values().stream()
                    .mapToDouble(Double::doubleValue)
                    .toArray());
        }

        @Override
        public boolean equals(Object obj) {
            // Compares arrays by content; default record equality would compare array references.
            return obj instanceof PoolWeights other && Arrays.equals(this.weights, other.weights);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(this.weights);
        }

        @Override
        public String toString() {
            return Arrays.toString(this.weights);
        }
    }

    /**
     * Only rolls above {@link #PRECOMPUTED_MAX_ROLLS} or an unlisted pool weighting reach these.
     */
    private record LateTableKey(PoolWeights weights, int rolls) {
    }
}
