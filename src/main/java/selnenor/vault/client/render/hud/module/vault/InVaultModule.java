/*
 * Base class for HUD modules that draw only while the local player is in a vault.
 * prepareRenderContext stores the active vault and the player's listener in the context under
 * "vault" and "listener", or removes both keys. renderModule finds both again on its own and
 * passes them to the subclass's renderVault. When the player is outside a vault level and the HUD
 * is being edited, it calls renderEditing instead.
 */
package selnenor.vault.client.render.hud.module.vault;

import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.render.hud.module.AbstractHudModule;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.player.Listener;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

import org.intellij.lang.annotations.Pattern;

public abstract class InVaultModule<T extends ModuleRenderContext> extends AbstractHudModule<T> {

    protected InVaultModule(@Pattern("^[a-z0-9_]+$") String id, String name, String description) {
        super(id, name, description);
    }

    @Override
    public boolean onlyInVault() {
        return true;
    }

    @Override
    public void prepareRenderContext(T context) {
        Player player = VaultHudPlayer.get();
        // The null check short-circuits before the level is read. Outside a vault level no vault
        // is looked up, even if the client has one active.
        Optional<Vault> vaultOpt = player != null && VaultUtils.isVaultLevel(player.f_19853_) ? ClientVaults.getActive() : Optional.empty();

        if (vaultOpt.isPresent()) {
            Vault vault = vaultOpt.get();
            UUID currentPlayer = player.m_142081_();

            context.setCustomData("vault", vault);
            // The listener is null when the vault has no listeners map or no entry for this
            // player, and it is stored that way.
            context.setCustomData("listener", vault.map(Vault.LISTENERS, listeners -> listeners.get(currentPlayer), null));
        } else {
            context.removeCustomData("vault");
            context.removeCustomData("listener");
        }
    }

    /**
     * This method is final, so subclasses cannot skip the player, vault and listener checks.
     */
    @Override
    protected final void renderModule(T context) {
        boolean editing = context.isEditing();

        Player player = VaultHudPlayer.get();
        if (player == null) {
            return;
        }

        // Worked out again here rather than read from the context, so drawing does not depend on
        // values set in prepareRenderContext.
        Optional<Vault> vaultOpt = !VaultUtils.isVaultLevel(player.f_19853_) ? Optional.empty() : ClientVaults.getActive();

        if (vaultOpt.isPresent()) {
            Vault vault = vaultOpt.get();
            UUID currentPlayer = player.m_142081_();
            Listener listener = vault.map(Vault.LISTENERS, listeners -> listeners.get(currentPlayer), null);
            // Inside a vault with no listener for this player, nothing is drawn, not even the
            // editing preview.
            if (listener == null) {
                return;
            }

            this.renderVault(context, vault, listener);
        } else if (editing) {
            this.renderEditing(context);
        }
    }

    protected abstract void renderVault(T context, Vault vault, Listener listener);

    /**
     * The default draws nothing, so a module that does not override this is blank while editing
     * outside a vault.
     */
    protected void renderEditing(T context) {}
}
