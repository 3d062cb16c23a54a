/*
 * Names the two choices for how many sides a flat pixel shows, each with a display name.
 */
package selnenor.vault.client.particles;

public enum FlatPixelSides {
    SINGLE("Single"),
    DOUBLE("Double");

    private final String displayName;

    FlatPixelSides(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public FlatPixelSides next() {
        FlatPixelSides[] values = values();
        // Wraps past the last constant, so DOUBLE.next() gives SINGLE and the choice cycles.
        return values[(this.ordinal() + 1) % values.length];
    }
}
