package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.task.Task;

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
