/*
 * Carries a vault level-up, described by a player, an experience amount and the levels before and
 * after, through the shared Event machinery. The four-argument invoke packs its values into an
 * immutable Data, forwards it to the inherited invoke and returns what that call returns.
 * createChild builds a new instance tied to this one through the protected parent constructor.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.server.level.ServerPlayer;

public class VaultLevelUpEvent extends Event<VaultLevelUpEvent, VaultLevelUpEvent.Data> {
    public VaultLevelUpEvent() {
    }

    protected VaultLevelUpEvent(VaultLevelUpEvent parent) {
        super(parent);
    }

    @Override
    public VaultLevelUpEvent createChild() {
        return new VaultLevelUpEvent(this);
    }

    public Data invoke(ServerPlayer player, int exp, int initialLevel, int newLevel) {
        return this.invoke(new Data(player, exp, initialLevel, newLevel));
    }

    public static class Data {
        private final ServerPlayer player;
        private final int exp;
        private final int initialLevel;
        private final int newLevel;

        public Data(ServerPlayer player, int exp, int initialLevel, int newLevel) {
            this.player = player;
            this.exp = exp;
            this.initialLevel = initialLevel;
            this.newLevel = newLevel;
        }

        public ServerPlayer getPlayer() {
            return this.player;
        }

        public int getExp() { return this.exp; }

        public int getInitialLevel() { return this.initialLevel; }

        public int getNewLevel() { return this.newLevel; }
    }
}
