/*
 * Holds an ordered list of entries, each pairing a count roll with a pool; generators read them
 * back in insertion order.
 */
package selnenor.vault.core.world.loot;

import selnenor.vault.core.world.roll.IntRoll;

import java.util.ArrayList;
import java.util.List;

/**
 * A loot table: entries, each drawing a rolled number of times from its pool.
 */
public class LootTable {

    private final List<Entry> entries = new ArrayList<>();

    /**
     * Returns the list itself, so changes made by callers change the table.
     */
    public List<Entry> getEntries() {
        return this.entries;
    }

    public LootTable addEntry(IntRoll roll, LootPool pool) {
        this.entries.add(new Entry(roll, pool));
        return this;
    }

    public static class Entry {
        private final IntRoll roll;
        private final LootPool pool;

        public Entry(IntRoll roll, LootPool pool) {
            this.roll = roll;
            this.pool = pool;
        }

        public IntRoll getRoll() {
            return this.roll;
        }

        public LootPool getPool() {
            return this.pool;
        }
    }
}
