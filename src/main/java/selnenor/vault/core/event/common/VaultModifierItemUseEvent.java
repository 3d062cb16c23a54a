/*
 * Signals the use of a vault modifier item, once for each Phase, with the player, the vault and
 * the modifier involved. invoke wraps the arguments in a Data and returns the Data result of the
 * inherited invoke; that Data's modifier and cancelled fields stay writable. pre and post narrow
 * this event by phase through filter, so one event type serves both sides of the use.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.server.level.ServerPlayer;

public class VaultModifierItemUseEvent extends Event<VaultModifierItemUseEvent, VaultModifierItemUseEvent.Data> {
    public VaultModifierItemUseEvent() {
    }

    protected VaultModifierItemUseEvent(VaultModifierItemUseEvent parent) {
        super(parent);
    }

    @Override
    public VaultModifierItemUseEvent createChild() {
        return new VaultModifierItemUseEvent(this);
    }

    public Data invoke(ServerPlayer player, Vault vault, VaultModifier<?> modifier, Phase phase) {
        return this.invoke(new Data(player, vault, modifier, phase));
    }

    /**
     * Passes filter a predicate that accepts only Data whose phase is PRE; post does the same for
     * POST.
     */
    public VaultModifierItemUseEvent pre() {
        return this.filter(data -> data.phase == Phase.PRE);
    }

    public VaultModifierItemUseEvent post() {
        return this.filter(data -> data.phase == Phase.POST);
    }

    public enum Phase {
        PRE,
        POST;

        private Phase() {
        }
    }

    public static class Data {
        private final ServerPlayer player;
        private final Vault vault;
        /**
         * Unlike the other fields, this one is not final and has a setter, so the modifier can be
         * replaced after the Data is built.
         */
        private VaultModifier<?> modifier;
        private final Phase phase;
        /**
         * Starts false; only setCancelled changes it.
         */
        private boolean cancelled = false;

        public Data(ServerPlayer player, Vault vault, VaultModifier<?> modifier, Phase phase) {
            this.player = player;
            this.vault = vault;
            this.modifier = modifier;
            this.phase = phase;
        }

        public VaultModifier<?> getModifier() {
            return modifier;
        }

        public void setModifier(VaultModifier<?> modifier) {
            this.modifier = modifier;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public ServerPlayer getPlayer() {
            return this.player;
        }

        public Phase getPhase() {
            return this.phase;
        }

        public Vault getVault() {
            return this.vault;
        }
    }
}
