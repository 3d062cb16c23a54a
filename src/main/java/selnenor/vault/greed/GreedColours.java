package selnenor.vault.greed;

/**
 * Shared colour palette for the Greed UI.
 */
public final class GreedColours {

    /** Primary gold accent of the Greed theme. */
    public static final int GOLD_RGB = 0xFCBA03;

    /** Brighter gold for highlights. */
    public static final int GOLD_BRIGHT_RGB = 0xFFF8E0;

    /**
     * Holds constants only; the private constructor blocks instantiation.
     */
    private GreedColours() {}
}
