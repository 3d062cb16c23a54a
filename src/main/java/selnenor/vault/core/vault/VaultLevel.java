/*
 * Stores a vault's level as a single integer field, marked for disk storage and client sync
 * through a segmented int adapter.
 */
package selnenor.vault.core.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

public class VaultLevel extends DataObject<VaultLevel> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<Integer> VALUE = FieldKey.of("value", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Clamps at zero, so a stored -3 reads as 0 while the field itself keeps -3.
     */
    public int get() {
        return Math.max(this.get(VALUE), 0);
    }
}
