/*
 * Keeps a count per block id in a LinkedHashMap, so iteration follows the order blocks were first
 * added. Each value is an Entry holding one COUNT field.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import java.util.LinkedHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * How many of each block a runner mined, by block id.
 */
public class MinedBlocksStat extends DataMap<MinedBlocksStat, ResourceLocation, MinedBlocksStat.Entry> {
    public MinedBlocksStat() {
        super(new LinkedHashMap<>(), Adapters.IDENTIFIER, CompoundAdapter.of(Entry::new));
    }

    /**
     * Creates a zero-count Entry for a new block, adds amount to its count and puts the entry
     * back; e.g. add(id, 1) twice gives 2, and a negative amount lowers the count.
     */
    public void add(ResourceLocation block, int amount) {
        Entry entry = this.computeIfAbsent(block, id -> new Entry());
        entry.set(Entry.COUNT, entry.getOr(Entry.COUNT, 0) + amount);
        this.put(block, entry);
    }

    public static class Entry extends DataObject<Entry> {
        public static final FieldRegistry FIELDS = new FieldRegistry();

        public static final FieldKey<Integer> COUNT = FieldKey.of("count", Integer.class)
                .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        /**
         * COUNT starts at 0, so a fresh entry already reads as zero.
         */
        public Entry() {
            this.set(COUNT, 0);
        }

        @Override
        public FieldRegistry getFields() {
            return FIELDS;
        }
    }
}
