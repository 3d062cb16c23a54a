package selnenor.vault.task;

/**
 * A task whose progress can be thrown back to its start, as the "no damage"/"no mana" parents do
 * when their rule is broken.
 */
public interface ResettingTask {
    void onReset(TaskContext context);
}
