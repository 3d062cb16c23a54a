package selnenor.vault.task.util;

/**
 * A snapshot of a counter: how far it is and what it needs.
 */
public class TaskProgress {
    private final Number current;
    private final Number target;

    public TaskProgress(Number current, Number target) {
        this.current = current;
        this.target = target;
    }

    public Number getCurrent() {
        return this.current;
    }

    public Number getTarget() {
        return this.target;
    }

    /** The done share, 0 to 1; a target of 0 or less counts as done. */
    public double getPercent() {
        double target = this.target.doubleValue();
        return target <= 0 ? 1.0 : Math.max(0.0, Math.min(1.0, this.current.doubleValue() / target));
    }
}
