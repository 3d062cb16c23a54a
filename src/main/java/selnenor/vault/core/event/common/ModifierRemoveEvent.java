/*
 * Carries a vault modifier, its vault and a virtual world to listeners for modifier removal, in a
 * Data whose fields are public and final and have no getters.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.storage.VirtualWorld;

public class ModifierRemoveEvent extends Event<ModifierRemoveEvent, ModifierRemoveEvent.Data> {

    /**
     * Public, unlike the parent constructors of most sibling events, so any caller can build a
     * child bound to a chosen parent.
     */
    public ModifierRemoveEvent(ModifierRemoveEvent parent) {
        super(parent);
    }

    public ModifierRemoveEvent() {
    }

    @Override
    public ModifierRemoveEvent createChild() {
        return new ModifierRemoveEvent(this);
    }

    public Data invoke(VaultModifier<?> vaultModifier, Vault vault, VirtualWorld world) {
        return invoke(new Data(vaultModifier, vault, world));
    }

    public static class Data {
        public final VaultModifier<?> modifier;
        public final Vault vault;
        public final VirtualWorld world;

        public Data(VaultModifier<?> modifier, Vault vault, VirtualWorld world) {
            this.modifier = modifier;
            this.vault = vault;
            this.world = world;
        }
    }
}
