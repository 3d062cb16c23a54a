/*
 * Two layout choices, default and compact, each with a display label; isCompact lets callers test
 * for the compact one.
 */
package selnenor.vault.container;

public enum InventoryLayoutStyle {
    DEFAULT("Default"),
    COMPACT("Compact");

    private final String displayName;

    InventoryLayoutStyle(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    public boolean isCompact() {
        return this == COMPACT;
    }
}
