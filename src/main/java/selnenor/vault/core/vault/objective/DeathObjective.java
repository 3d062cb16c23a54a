/*
 * Listens for entity deaths in the vault's world and removes the dying runner from the vault's
 * listeners. Before removal their stats are set to FAILED when the FAILS flag is present and they
 * had not already COMPLETED. The handler is registered in initServer against this objective. The
 * objective only ever reports itself as active and never renders.
 */
package selnenor.vault.core.vault.objective;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * A runner who dies in the vault leaves it. With FAILS the run counts as failed for them (unless
 * they had already completed it); without it the completion is left to the parent objective,
 * which records its own result (a rebirth trial does).
 */
public class DeathObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("death", Objective.class).with(Version.v1_0, DeathObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    /**
     * A Void key used as a flag: only its presence matters, checked with has(FAILS), and it is
     * stored on disk only.
     */
    public static final FieldKey<Void> FAILS = FieldKey.of("fails", Void.class)
            .with(Version.v1_0, Adapters.ofVoid(), DISK.all())
            .register(FIELDS);

    protected DeathObjective() {
    }

    /**
     * With false, FAILS stays absent, the same state as the no-argument constructor.
     */
    protected DeathObjective(boolean fails) {
        if (fails) {
            this.set(FAILS);
        }
    }

    public static DeathObjective create(boolean fails) {
        return new DeathObjective(fails);
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        CommonEvents.ENTITY_DEATH.register(this, event -> {
            // A cancelled death (downed, revived) is no death.
            if (event.isCanceled() || event.getEntity().f_19853_ != world || !(event.getEntity() instanceof ServerPlayer player)) {
                return;
            }

            // Only runners are handled; a player who is not among the listeners, or is a listener
            // of another kind, is left alone.
            if (!(vault.get(Vault.LISTENERS).get(player.m_142081_()) instanceof Runner runner)) {
                return;
            }

            if (this.has(FAILS)) {
                StatCollector stats = vault.get(Vault.STATS).get(runner);

                // A null stats entry skips the mark, and a runner already COMPLETED keeps that
                // completion even with FAILS.
                if (stats != null && stats.getCompletion() != Completion.COMPLETED) {
                    stats.set(StatCollector.COMPLETION, Completion.FAILED);
                }
            }

            // Removal happens whether or not FAILS is set.
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
        });

        super.initServer(world, vault);
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        return objective == this;
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        return false;
    }
}
