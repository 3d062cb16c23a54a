package selnenor.vault.core.data.sync.handler;

import selnenor.vault.core.data.sync.context.DiskSyncContext;
import selnenor.vault.core.data.sync.context.SyncContext;

/**
 * Decides whether a field's value is written in a given sync. Fields combine targets, for example
 * DISK.all().or(CLIENT.all()) for a field that is saved and also sent to clients.
 */
@FunctionalInterface
public interface SyncHandler {

    /**
     * Saved to disk: applies to disk contexts.
     */
    Target DISK = new Target(context -> context instanceof DiskSyncContext);

    /**
     * Sent to clients: applies to every context that is not a disk context.
     */
    Target CLIENT = new Target(context -> !(context instanceof DiskSyncContext));

    boolean canSync(Object value, SyncContext context);

    default SyncHandler or(SyncHandler other) {
        return (value, context) -> this.canSync(value, context) || other.canSync(value, context);
    }

    final class Target {
        private final java.util.function.Predicate<SyncContext> matches;

        private Target(java.util.function.Predicate<SyncContext> matches) {
            this.matches = matches;
        }

        /**
         * Every value, in every sync of this target.
         */
        public SyncHandler all() {
            return (value, context) -> this.matches.test(context);
        }
    }
}
