/*
 * Abstract data object for a greed room that carries a UUID id stored only under the DISK flags
 * and a nested GreedDisplay stored under both DISK and CLIENT flags, all registered from
 * Version.v1_56.
 */
package selnenor.vault.core.vault.greed.room;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.data.key.registry.ISupplierKey;

import java.util.UUID;

public abstract class GreedRoom extends DataObject<GreedRoom> implements ISupplierKey<GreedRoom> {
    public static final FieldRegistry FIELDS = new FieldRegistry();
    public static final FieldKey<UUID> ID = FieldKey.of("id", UUID.class)
            .with(Version.v1_56, Adapters.UUID, DISK.all())
            .register(FIELDS);
    /**
     * The nested display goes through CompoundAdapter, which is given GreedDisplay::new as its
     * factory.
     */
    public static final FieldKey<GreedDisplay> DISPLAY = FieldKey.of("display", GreedDisplay.class)
            .with(Version.v1_56, CompoundAdapter.of(GreedDisplay::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
}
