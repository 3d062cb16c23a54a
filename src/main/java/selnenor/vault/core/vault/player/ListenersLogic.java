package selnenor.vault.core.vault.player;

import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.key.registry.ISupplierKey;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

/**
 * The rules of who may join a vault.
 */
public abstract class ListenersLogic extends DataObject<ListenersLogic> implements ISupplierKey<ListenersLogic> {

    /**
     * Whether the listener may join the vault now.
     */
    public abstract boolean canJoin(VirtualWorld world, Vault vault, Listener listener);
}
