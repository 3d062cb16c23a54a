package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.objective.elixir.ElixirTask;
import selnenor.vault.core.vault.objective.elixir.OreElixirTask;
import selnenor.vault.core.world.roll.IntRoll;

/**
 * The elixir objective's tasks: for each way of earning elixir, the rolls of elixir paid per hit.
 */
public class ElixirConfig extends Config {

    @Expose
    private WeightedList<IntRoll> ore;

    @Override
    public String getName() {
        return "elixir";
    }

    @Override
    protected void reset() {
        this.ore = new WeightedList<IntRoll>().add(IntRoll.ofUniform(8, 12), 1);
    }

    /** The tasks of one elixir vault, each rolled from its type's config. */
    public ElixirTask.List generateTasks(RandomSource random) {
        ElixirTask.List tasks = new ElixirTask.List();
        tasks.add(new OreElixirTask.Config(this.ore).generate(random));
        return tasks;
    }
}
