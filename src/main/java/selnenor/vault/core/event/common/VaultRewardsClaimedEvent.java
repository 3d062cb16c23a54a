/*
 * Reports that a player claimed the rewards of a vault, carrying the player, the vault and a
 * StatCollector. invoke bundles the three values into an immutable Data, hands it to the inherited
 * invoke and returns its result. createChild makes a new instance linked to this one through the
 * protected parent constructor. Data exposes each value through a getter and has no setters.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.stat.StatCollector;

import net.minecraft.server.level.ServerPlayer;

public class VaultRewardsClaimedEvent extends Event<VaultRewardsClaimedEvent, VaultRewardsClaimedEvent.Data> {
    public VaultRewardsClaimedEvent() {
    }

    protected VaultRewardsClaimedEvent(VaultRewardsClaimedEvent parent) {
        super(parent);
    }

    @Override
    public VaultRewardsClaimedEvent createChild() {
        return new VaultRewardsClaimedEvent(this);
    }

    public Data invoke(ServerPlayer player, Vault vault, StatCollector stats) {
        return this.invoke(new Data(player, vault, stats));
    }

    public static class Data {
        private final ServerPlayer player;
        private final Vault vault;
        private final StatCollector stats;

        public Data(ServerPlayer player, Vault vault, StatCollector stats) {
            this.player = player;
            this.vault = vault;
            this.stats = stats;
        }

        public ServerPlayer getPlayer() {
            return this.player;
        }

        public Vault getVault() {
            return this.vault;
        }

        public StatCollector getStats() {
            return this.stats;
        }
    }
}
