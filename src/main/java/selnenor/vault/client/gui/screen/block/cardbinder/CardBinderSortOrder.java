package selnenor.vault.client.gui.screen.block.cardbinder;

/**
 * How the binder grid is ordered. {@link #next()} cycles through the orders.
 */
public enum CardBinderSortOrder {
    NEWEST("Newest first"),
    TIER("Tier, highest first"),
    COLOUR("Colour"),
    TYPE("Type"),
    NAME("Name");

    private final String label;

    CardBinderSortOrder(String label) {
        this.label = label;
    }

    public String label() {
        return this.label;
    }

    /**
     * Wraps after the last constant, so NAME goes back to NEWEST. Declaration order is the cycle
     * order.
     */
    public CardBinderSortOrder next() {
        CardBinderSortOrder[] values = values();
        return values[(this.ordinal() + 1) % values.length];
    }
}
