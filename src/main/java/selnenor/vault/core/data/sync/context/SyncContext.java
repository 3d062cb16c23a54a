package selnenor.vault.core.data.sync.context;

import selnenor.vault.core.IVersion;

/**
 * What a sync is for: the data version being written or read. Subclasses tell where the data goes
 * (DiskSyncContext for saving, ClientSyncContext for one player's client).
 */
public class SyncContext {

    private final Enum<?> version;

    public <V extends Enum<V> & IVersion<V>> SyncContext(V version) {
        this.version = version;
    }

    @SuppressWarnings("unchecked")
    public <V extends Enum<V> & IVersion<V>> V getVersion() {
        return (V) this.version;
    }
}
