/*
 * Objective with no fields of its own: its only added behaviour is registering its objective room
 * template on server init, before the superclass init runs.
 */
package selnenor.vault.core.vault.objective;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

/**
 * The obelisk objective of still older saved vaults: it shares the obelisk room template.
 * Nothing in this version creates one.
 */
public class LegacyObeliskObjective extends Objective {
    /**
     * The supplier rebuilds saved data keyed "legacy_obelisk" into this class; FIELDS adds nothing
     * to Objective.FIELDS.
     */
    public static final SupplierKey<Objective> KEY = SupplierKey.of("legacy_obelisk", Objective.class).with(Version.v1_0, LegacyObeliskObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());

    protected LegacyObeliskObjective() {
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        this.registerObjectiveTemplate(world, vault);
        super.initServer(world, vault);
    }
}
