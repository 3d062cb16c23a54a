package selnenor.vault.core.data.sync.context;

import selnenor.vault.core.IVersion;

import java.util.UUID;

/**
 * A sync to the client of one player (or to a shared id standing for every client).
 */
public class ClientSyncContext extends SyncContext {

    private final UUID uuid;

    public <V extends Enum<V> & IVersion<V>> ClientSyncContext(V version, UUID uuid) {
        super(version);
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return this.uuid;
    }
}
