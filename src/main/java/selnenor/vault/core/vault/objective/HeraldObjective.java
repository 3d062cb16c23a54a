package selnenor.vault.core.vault.objective;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

/**
 * A herald boss objective of an older vault version: its room template is placed, and the map
 * overlay and VaultUtils tell such a vault apart. Nothing in this version creates one.
 */
public class HeraldObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("herald", Objective.class).with(Version.v1_0, HeraldObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());

    protected HeraldObjective() {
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
