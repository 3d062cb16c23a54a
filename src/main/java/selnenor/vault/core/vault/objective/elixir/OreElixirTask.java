/*
 * Awards elixir to one player for mining ore. initServer registers an ore-mined callback that runs
 * only for the listener's player; each hit summons orbs at the mined position and adds this task's
 * elixir amount to that player's objective progress. releaseServer drops the registration.
 */
package selnenor.vault.core.vault.objective.elixir;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.ElixirObjective;
import selnenor.vault.core.vault.objective.source.ObjectiveSources;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.UUID;

public class OreElixirTask extends ElixirTask {
    public static final SupplierKey<ElixirTask> KEY = SupplierKey.of("ore", ElixirTask.class).with(Version.v1_12, OreElixirTask::new);

    protected OreElixirTask() {
    }

    public OreElixirTask(int elixir) {
        this.set(ELIXIR, elixir);
    }


    @Override
    public SupplierKey<ElixirTask> getKey() {
        return KEY;
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ElixirObjective objective, UUID listener) {
        // With zero elixir no callback is registered, since each hit would add nothing.
        if (this.get(ELIXIR) == 0) return;

        // The filter compares each player's id with listener, so other players' mining is ignored.
        ObjectiveSources.onOreMined(this, world, player -> player.m_142081_().equals(listener), (player, position) -> {
            summonOrbs(world, vault, objective, position, this.get(ELIXIR));
            objective.addProgress(listener, this.get(ELIXIR), vault);
        });
    }

    @Override
    public void releaseServer() {
        // Call after initServer so the callback stops firing once the task ends.
        ObjectiveSources.release(this);
    }

    public static class Config extends ElixirTask.Config<OreElixirTask> {

        public Config(WeightedList<IntRoll> ore) {
            super(ore);
        }

        @Override
        protected OreElixirTask create() {
            // The task is built without setting ELIXIR here.
            return new OreElixirTask();
        }
    }
}
