/*
 * Places the obelisk room template when the server starts and leaves every other call to the base,
 * which passes them to the children.
 */
package selnenor.vault.core.vault.objective;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

/**
 * An obelisk objective of an older vault version: its room template is placed. Nothing in this
 * version creates one.
 */
public class ObeliskObjective extends Objective {
    /**
     * Bound for version 1.0, so a saved obelisk objective can still be read back as this class.
     */
    public static final SupplierKey<Objective> KEY = SupplierKey.of("obelisk", Objective.class).with(Version.v1_0, ObeliskObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());

    protected ObeliskObjective() {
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
        // The template is registered before the children are set up.
        this.registerObjectiveTemplate(world, vault);
        super.initServer(world, vault);
    }
}
