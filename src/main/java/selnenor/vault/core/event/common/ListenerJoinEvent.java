/*
 * Announces that a listener joined a vault, passing the virtual world, the vault and the listener
 * to subscribers through a read-only Data that invoke builds for the inherited invoke.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.world.storage.VirtualWorld;

/**
 * Fired when a listener (a runner or a spectator) joins a vault.
 */
public class ListenerJoinEvent extends Event<ListenerJoinEvent, ListenerJoinEvent.Data> {

    public ListenerJoinEvent() {
    }

    protected ListenerJoinEvent(ListenerJoinEvent parent) {
        super(parent);
    }

    @Override
    public ListenerJoinEvent createChild() {
        return new ListenerJoinEvent(this);
    }

    public Data invoke(VirtualWorld world, Vault vault, Listener listener) {
        return this.invoke(new Data(world, vault, listener));
    }

    public static class Data {
        private final VirtualWorld world;
        private final Vault vault;
        /**
         * This Listener is the type from the vault player package, distinct from the subscribers
         * of this event.
         */
        private final Listener listener;

        public Data(VirtualWorld world, Vault vault, Listener listener) {
            this.world = world;
            this.vault = vault;
            this.listener = listener;
        }

        public VirtualWorld getWorld() {
            return this.world;
        }

        public Vault getVault() {
            return this.vault;
        }

        public Listener getListener() {
            return this.listener;
        }
    }
}
