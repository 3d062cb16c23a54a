/*
 * Records one opened chest as a DataObject keyed by the three FieldKeys in FIELDS, each registered
 * from Version.v1_0 with the DISK and CLIENT scopes. The static factory of fills a record, and
 * List holds a run's records in an ArrayList, rebuilding each element through ChestStat::new.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.util.VaultRarity;

import java.util.ArrayList;

/**
 * One chest a runner opened: its type, the rarity it rolled (absent when unknown) and whether it
 * was trapped.
 */
public class ChestStat extends DataObject<ChestStat> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<VaultChestType> TYPE = FieldKey.of("type", VaultChestType.class)
            .with(Version.v1_0, Adapters.ofEnum(VaultChestType.class, EnumAdapter.Mode.ORDINAL), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<VaultRarity> RARITY = FieldKey.of("rarity", VaultRarity.class)
            .with(Version.v1_0, Adapters.ofEnum(VaultRarity.class, EnumAdapter.Mode.ORDINAL), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * A Void key stores no value: the key being present is the trapped flag, so readers test it
     * with has rather than get.
     */
    public static final FieldKey<Void> TRAPPED = FieldKey.of("trapped", Void.class)
            .with(Version.v1_0, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public ChestStat() {
    }

    /**
     * A null rarity leaves RARITY unset instead of storing null, and trapped false leaves TRAPPED
     * absent; only TYPE is always set.
     */
    public static ChestStat of(VaultChestType type, VaultRarity rarity, boolean trapped) {
        ChestStat stat = new ChestStat().set(TYPE, type);

        if (rarity != null) {
            stat.set(RARITY, rarity);
        }

        if (trapped) {
            stat.set(TRAPPED);
        }

        return stat;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public static class List extends DataList<ChestStat.List, ChestStat> {
        public List() {
            super(new ArrayList<>(), CompoundAdapter.of(ChestStat::new));
        }
    }
}
