package selnenor.vault.core.vault.objective;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

/**
 * The objective of an ascension vault of an older version. VaultUtils tells such a vault apart;
 * nothing in this version creates one.
 */
public class AscensionObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("ascension", Objective.class).with(Version.v1_0, AscensionObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());

    protected AscensionObjective() {
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

}
