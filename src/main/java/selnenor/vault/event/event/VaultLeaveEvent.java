package selnenor.vault.event.event;

import selnenor.vault.core.vault.Vault;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted when a player leaves a vault, whichever way they leave it.
 */
public class VaultLeaveEvent extends Event {
    private final ServerPlayer player;
    private final Vault vault;

    public VaultLeaveEvent(ServerPlayer player, Vault vault) {
        this.player = player;
        this.vault = vault;
    }

    public ServerPlayer getPlayer() {
        return this.player;
    }

    public Vault getVault() {
        return this.vault;
    }
}
