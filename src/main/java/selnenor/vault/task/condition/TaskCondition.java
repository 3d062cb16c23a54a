package selnenor.vault.task.condition;

import selnenor.vault.task.ProgressConfiguredTask;
import selnenor.vault.task.TaskContext;

/**
 * Whether a progress task can be done in a context. Conditions are built by their tasks from the
 * tasks' own configs, so they are not saved.
 */
public abstract class TaskCondition<C> {
    private final C config;

    protected TaskCondition(C config) {
        this.config = config;
    }

    public C getConfig() {
        return this.config;
    }

    public abstract boolean isConditionFulfilled(ProgressConfiguredTask<?, ?> task, TaskContext context);
}
