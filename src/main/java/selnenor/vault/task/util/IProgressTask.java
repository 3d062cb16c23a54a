package selnenor.vault.task.util;

/**
 * A task whose completion is a number climbing to a target.
 */
public interface IProgressTask {
    TaskProgress getProgress();
}
