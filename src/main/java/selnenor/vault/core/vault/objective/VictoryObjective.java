package selnenor.vault.core.vault.objective;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * The end of an objective chain: a runner who reaches it (its parent hands the runner on once the
 * goal is met) has completed the vault. With an exit countdown the runner is taken out of the
 * vault when it runs out; without one they may stay and leave when they like. REACHED holds, per
 * runner, the ticks left before the exit (or -1 without a countdown), and the client HUD reads it.
 */
public class VictoryObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("victory", Objective.class).with(Version.v1_0, VictoryObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    /** Ticks between reaching the victory and the exit. */
    public static final FieldKey<Integer> EXIT_COUNTDOWN = FieldKey.of("exit_countdown", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<ReachedMap> REACHED = FieldKey.of("reached", ReachedMap.class)
            .with(Version.v1_0, CompoundAdapter.of(ReachedMap::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /** Ten seconds. */
    public static final int DEFAULT_EXIT_COUNTDOWN = 200;

    protected VictoryObjective() {
        this.set(REACHED, new ReachedMap());
    }

    public static VictoryObjective create() {
        return new VictoryObjective();
    }

    public static VictoryObjective withExitCountdown() {
        VictoryObjective objective = new VictoryObjective();
        objective.set(EXIT_COUNTDOWN, DEFAULT_EXIT_COUNTDOWN);
        return objective;
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public boolean hasExitCountdown() {
        return this.has(EXIT_COUNTDOWN);
    }

    public boolean hasReached(UUID playerId) {
        return this.get(REACHED).containsKey(playerId);
    }

    /**
     * Ticks left before the runner is taken out, or 0 when they have not reached the victory or
     * there is no countdown.
     */
    public int getExitTicksLeft(UUID playerId) {
        Integer left = this.get(REACHED).get(playerId);
        return left == null ? 0 : Math.max(0, left);
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        if (!(listener instanceof Runner runner)) {
            return;
        }

        ReachedMap reached = this.get(REACHED);
        Integer left = reached.get(runner.getId());

        if (left == null) {
            StatCollector stats = vault.get(Vault.STATS).get(runner);

            if (stats != null) {
                stats.set(StatCollector.COMPLETION, Completion.COMPLETED);
            }

            reached.put(runner.getId(), this.hasExitCountdown() ? this.get(EXIT_COUNTDOWN) : -1);

            if (listener.getPriority(this) < 0) {
                listener.addObjective(vault, this);
            }
        } else if (left > 0) {
            reached.put(runner.getId(), left - 1);
        } else if (left == 0) {
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
        }

        super.tickListener(world, vault, listener);
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        return objective == this || super.isActive(world, vault, objective);
    }

    /**
     * The completion card is drawn by its own HUD, not as an objective.
     */
    @Override
    public boolean shouldRender(Vault vault, Player player) {
        return false;
    }

    public static class ReachedMap extends DataMap<ReachedMap, UUID, Integer> {
        public ReachedMap() {
            super(new HashMap<>(), Adapters.UUID, Adapters.INT);
        }
    }
}
