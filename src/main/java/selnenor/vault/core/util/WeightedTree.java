package selnenor.vault.core.util;

/**
 * A weighted choice whose children are leaves of type T or nested trees (and subclasses such as
 * pools), each with its own weight.
 */
public class WeightedTree<T> {

    protected final WeightedList<Object> children = new WeightedList<>();

    public WeightedList<Object> getChildren() {
        return this.children;
    }

    public double getTotalChildWeight() {
        return this.children.getTotalWeight();
    }
}
