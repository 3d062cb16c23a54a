package selnenor.vault.client.gui.screen.options.ui;

/**
 * Visual state of an id-keyed group's sidebar icon (files and feature groups),
 * derived from whether the group has any available content.
 */
public enum IconLook {
    NORMAL(1.0F, false, 1.0F),
    /** Luma-only at full opacity: what {@link #availableIf} gives a group without available content. */
    GREYSCALE(1.0F, true, 1.0F),
    /** Luma-only and faded, so it sinks below the greyscale look. */
    GREYSCALE_FADED(0.45F, true, 1.0F),
    /** A dark silhouette: the icon's luminance mapped toward black, slightly faded. */
    SILHOUETTE(0.85F, true, 0.2F);

    /**
     * Alpha in 0..1. SILHOUETTE pairs 0.85 alpha with brightness 0.2, which gives a dark shape
     * that stays mostly opaque.
     */
    private final float opacity;
    private final boolean grayscale;
    private final float grayscaleBrightness;

    IconLook(final float opacity, final boolean grayscale, final float grayscaleBrightness) {
        this.opacity = opacity;
        this.grayscale = grayscale;
        this.grayscaleBrightness = grayscaleBrightness;
    }

    /** {@link #NORMAL} when {@code available}, {@link #GREYSCALE} otherwise. */
    public static IconLook availableIf(final boolean available) {
        // Only these two looks come from here. The faded and silhouette looks never result from
        // availability.
        return available ? NORMAL : GREYSCALE;
    }

    /** Alpha the icon draws at, on the canvas. */
    public float opacity() {
        return opacity;
    }

    /** Whether the icon draws luma-only. */
    public boolean grayscale() {
        return grayscale;
    }

    /**
     * Brightness the luma grayscale maps onto: 1 is pure white, 0 pure black.
     * Only meaningful when {@link #grayscale()} is true.
     */
    public float grayscaleBrightness() {
        return grayscaleBrightness;
    }
}
