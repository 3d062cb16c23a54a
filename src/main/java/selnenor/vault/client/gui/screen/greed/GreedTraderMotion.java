package selnenor.vault.client.gui.screen.greed;

/**
 * The Greed trader screen's motion timings.
 */
public final class GreedTraderMotion {

    /** The fade+scale open. */
    public static final long OPEN_MS = 220;

    /** Each row's rise into its place, and the small pause between two rows. */
    public static final long ROW_IN_MS = 210;
    /**
     * Row n starts n * 28 ms after the first. The fifth row (n = 4) starts at 112 ms and settles
     * at 322 ms.
     */
    public static final long ROW_IN_STAGGER_MS = 28;

    /** The rows' hover spring rate. */
    public static final float ROW_HOVER_RATE = 22.0F;

    /** The trader's speech, in characters per second. */
    public static final float SPEECH_CHARACTERS_PER_SECOND = 48.0F;

    /** A coin's flight, the gap between coins, and how many fly at most. */
    public static final long COIN_FLIGHT_MS = 320;
    /**
     * The seventh and last coin leaves 270 ms after the first and lands at 590 ms.
     */
    public static final long COIN_STAGGER_MS = 45;
    /**
     * The most coins allowed in flight at one time.
     */
    public static final int MAX_FLYING_COINS = 7;

    /** The purse's roll to a changed amount, and its flash. */
    public static final float PURSE_ROLL_RATE = 7.0F;
    public static final long PURSE_FLASH_MS = 520;

    /** An item's pop. */
    public static final long ITEM_POP_MS = 280;

    /** The shake's duration and amplitude. */
    public static final long SHAKE_MS = 260;
    public static final int SHAKE_PIXELS = 3;

    /** The armed corners' close. */
    public static final long ARMED_CORNERS_MS = 220;

    /** The item's land on the counter, and the name's write-in. */
    public static final long COUNTER_LAND_MS = 420;
    /**
     * 70 characters a second is about 14.3 ms per character, faster than the speech.
     */
    public static final float COUNTER_NAME_CHARACTERS_PER_SECOND = 70.0F;

    /** The spark's flight and its charge. */
    public static final long SPARK_FLIGHT_MS = 300;
    public static final long SPARK_CHARGE_MS = 560;

    /** The result's pop-in and its rise. */
    public static final long RESULT_POP_MS = 320;
    public static final long RESULT_RISE_MS = 1000;

    /** The flash, and the burst's radius. */
    public static final long FLASH_MS = 150;
    public static final int BURST_PIXELS = 22;

    /** The tier burst's radius. */
    public static final int TIER_BURST_PIXELS = 48;

    /** The glow's spring rate. */
    public static final float GLOW_RATE = 5.0F;

    /** The automatic spark's pace, as a share. */
    public static final float AUTO_SPARK_PACE = 0.45F;

    /** The stagger between coins of one stream. */
    public static final long SURE_STREAM_STAGGER_MS = 36;

    /** The ring's duration. */
    public static final long RING_MS = 560;

    /** One etching's sweep; one caret blink cycle. */
    public static final long ETCH_SWEEP_MS = 480;
    /**
     * One full on-and-off cycle of the caret.
     */
    public static final long CARET_BLINK_MS = 530;

    /**
     * Holds only constants, so it is never instantiated.
     */
    private GreedTraderMotion() {
    }
}
