package selnenor.vault.core.world.generator;

import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.key.registry.ISupplierKey;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

/**
 * What builds a vault's world. A generator is a vault part: it is set up when the vault starts in
 * its world, ticked with it and released when the vault ends.
 */
public abstract class VaultGenerator extends DataObject<VaultGenerator> implements ISupplierKey<VaultGenerator> {

    public abstract void initServer(VirtualWorld world, Vault vault);

    public abstract void tickServer(VirtualWorld world, Vault vault);

    public abstract void releaseServer();
}
