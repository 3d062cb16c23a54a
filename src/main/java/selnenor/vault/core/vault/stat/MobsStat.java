/*
 * Keeps a kill count per entity type id in a LinkedHashMap, ordered by first kill. Each value is
 * an Entry with a single KILLED field.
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
 * The mobs a runner killed, by entity type id.
 */
public class MobsStat extends DataMap<MobsStat, ResourceLocation, MobsStat.Entry> {
    public MobsStat() {
        super(new LinkedHashMap<>(), Adapters.IDENTIFIER, CompoundAdapter.of(Entry::new));
    }

    /**
     * Each call adds exactly one kill, starting from 0 through getOr because a new Entry sets no
     * KILLED value; e.g. three kills of one type store 3.
     */
    public void onKill(ResourceLocation entityType) {
        Entry entry = this.computeIfAbsent(entityType, id -> new Entry());
        entry.set(Entry.KILLED, entry.getOr(Entry.KILLED, 0) + 1);
        this.put(entityType, entry);
    }

    public static class Entry extends DataObject<Entry> {
        public static final FieldRegistry FIELDS = new FieldRegistry();

        public static final FieldKey<Integer> KILLED = FieldKey.of("killed", Integer.class)
                .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        @Override
        public FieldRegistry getFields() {
            return FIELDS;
        }
    }
}
