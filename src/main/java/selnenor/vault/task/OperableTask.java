package selnenor.vault.task;

/**
 * A task that only works while its place in the tree is active: a root always is, anything else
 * while its parent has active children.
 */
public abstract class OperableTask extends Task {
    public boolean isOperating() {
        return this.parent == null || this.parent.hasActiveChildren();
    }
}
