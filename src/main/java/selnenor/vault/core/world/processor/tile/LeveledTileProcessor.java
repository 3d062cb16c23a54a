/*
 * Picks a nested tile processor by the vault's level and delegates to it. Entries map a minimum
 * level to a processor. On first use they are expanded into an array indexed by every level up to
 * the configured maximum, so each call is one array lookup. The vault's level is cached against a
 * weak reference to the last vault seen, so repeated tiles from the same vault skip the level
 * lookup.
 */
package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.init.ModConfigs;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LeveledTileProcessor extends TileProcessor {

    /**
     * Read only when the table is built; entries changed after the first process call are not
     * seen.
     */
    public Map<Integer, TileProcessor> levels = new LinkedHashMap<>();

    // Processor per vault level, built lazily from the highest configured level at or below each level
    private volatile TileProcessor[] levelTable;

    private volatile VaultLevelCache vaultLevelCache = VaultLevelCache.NONE;

    private record VaultLevelCache(WeakReference<Vault> vaultReference, int level) {
        private static final VaultLevelCache NONE = new VaultLevelCache(new WeakReference<>(null), -1);
    }

    public Map<Integer, TileProcessor> getLevels() {
        return this.levels;
    }

    private TileProcessor[] getLevelTable() {
        var levelTable = this.levelTable;
        // The volatile field is read once outside the lock and again inside it, so only one thread
        // builds the table and the others get the finished array.
        if (levelTable == null) {
            synchronized (this) {
                levelTable = this.levelTable;
                if (levelTable == null) {
                    this.initLevelTable();
                    levelTable = this.levelTable;
                }
            }
        }
        return levelTable;
    }

    private void initLevelTable() {
        var levels = new TreeMap<>(this.levels);
        var levelTable = new TileProcessor[ModConfigs.LEVELS_META.getMaxLevel() + 1];

        for (int i = 0; i < levelTable.length; i++) {
            // headMap(i, true) keeps keys at or below i, and its last key is the nearest one: with
            // entries 5 and 20, indices 0-4 stay null (tiles pass through unchanged), 5-19 use the
            // level-5 processor and 20 upward the level-20 one.
            SortedMap<Integer, TileProcessor> slice = levels.headMap(i, true);

            if (!slice.isEmpty()) {
                int lastKey = slice.lastKey();
                levelTable[i] = slice.get(lastKey);
            }
        }

        this.levelTable = levelTable;
    }

    private int getVaultLevel(ProcessorContext context) {
        var vault = context.getVault();
        if (vault == null) {
            return -1;
        }

        var cache = this.vaultLevelCache;
        if (cache.vaultReference().get() == vault) {
            return cache.level();
        } else {
            var level = vault.get(Vault.LEVEL).get();
            this.vaultLevelCache = new VaultLevelCache(new WeakReference<>(vault), level);
            return level;
        }
    }

    @Override
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        int level = this.getVaultLevel(context);
        if (level < 0) {
            level = 0;
        }

        var levelTable = this.getLevelTable();
        if (level >= levelTable.length) {
            level = levelTable.length - 1;
        }

        var processor = levelTable[level];
        if (processor == null) {
            return tile;
        }
        return processor.process(tile, context);
    }
}
