package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.task.KillEntityTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.counter.TaskCounterPredicate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The tasks a task builder lays out for a team, and how many task cells go in a row.
 */
public class TeamTasksConfig extends Config {

    @Expose
    public int width;
    @Expose
    private List<Task> tasks;

    @Override
    public String getName() {
        return "team_tasks";
    }

    @Override
    protected void reset() {
        this.width = 4;
        this.tasks = new ArrayList<>();
        // One task, the bounty board's horde kill task, so the task builder has a pillar to lay out.
        KillEntityTask killHordeMobs = new KillEntityTask(
                new KillEntityTask.Config(EntityPredicate.of("@horde", true).orElseThrow()),
                TaskCounter.ofTargetInt(IntRoll.ofConstant(40), TaskCounterPredicate.GREATER_OR_EQUAL_TO));
        killHordeMobs.setId("defeat_horde_mobs");
        this.tasks.add(killHordeMobs);
    }

    @Override
    protected boolean isValid() {
        return this.width > 0 && this.tasks != null;
    }

    /** Copies of the configured tasks, so each built task keeps its own progress. */
    public Stream<Task> streamTasks() {
        return this.tasks.stream().map(Task::copy);
    }
}
