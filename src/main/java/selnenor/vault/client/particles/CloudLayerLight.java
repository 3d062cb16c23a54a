package selnenor.vault.client.particles;

/**
 * Light level used when rendering the area-of-effect cloud particle layers: either the ambient
 * world light or full brightness.
 */
public enum CloudLayerLight {
    /** Cloud particles render with the ambient world light. */
    WORLD("World"),
    /** Cloud particles render at full brightness so they stay visible in darkness. */
    FULL_BRIGHT("Full Bright");

    private final String displayName;

    CloudLayerLight(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /** Cycles to the next light level, wrapping around. */
    public CloudLayerLight next() {
        CloudLayerLight[] values = values();
        // The modulo wraps the last constant back to the first, so FULL_BRIGHT returns to WORLD.
        // New constants join the cycle in declaration order.
        return values[(this.ordinal() + 1) % values.length];
    }
}
