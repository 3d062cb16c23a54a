package selnenor.vault.client.gui.screen.card;

/**
 * Timing and look of the inspector panel's value changes.
 */
public final class DeckStatsMotion {

    /** How long a changed value's pop takes to settle. */
    public static final long VALUE_POP_MS = 280L;

    /** How long a delta stays readable before it falls back to muted. */
    public static final long CHANGE_SHOWN_MS = 1_600L;

    /** The alpha a departing row is drawn at. */
    public static final float GONE_ALPHA = 0.55F;

    /** Where the pop starts, relative to the scale its idle label renders at. */
    public static final float VALUE_POP_FROM = 1.3F;

    /**
     * Constants only; never instantiated. The values are durations in milliseconds, an alpha, and
     * a scale factor.
     */
    private DeckStatsMotion() {
    }
}
