/*
 * SyncContext subtype that only passes its version enum to the parent constructor.
 */
package selnenor.vault.core.data.sync.context;

import selnenor.vault.core.IVersion;

public class DiskSyncContext extends SyncContext {
    public <V extends Enum<V> & IVersion<V>> DiskSyncContext(V version) {
        super(version);
    }
}
