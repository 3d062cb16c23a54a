package selnenor.vault.client.gui.screen.stats;

/**
 * Every tunable of the stat list's motion, in one place.
 */
public final class StatListMotion {

    /**
     * Holds constants only and is never instantiated.
     */
    private StatListMotion() {
    }

    // --- selection beat: pop + glow flash -----------------------------------------

    public static final long SELECT_MS = 300L;
    public static final long POP_UP_MS = 140L;
    /**
     * Also sets the length of the fresh rows' materialise ramp, not only the pop's settle.
     */
    public static final long POP_SETTLE_MS = 260L;
    /** How long the flash lasts with motion off. */
    public static final long POP_FLASH_MS = 320L;
    /** The digit roll's length. */
    public static final long ROLL_MS = 420L;
    /** Rows animate in order, this far apart. */
    public static final long ROW_STAGGER_MS = 60L;
    /** Pause before a ghost row starts collapsing. */
    public static final long COLLAPSE_DELAY_MS = 80L;
    /**
     * Raising this or ROLL_MS past 600 ms lengthens the whole change animation; below that, the
     * 600 ms floor in StatListChanges sets the length.
     */
    public static final long COLLAPSE_MS = 260L;
    /** Extra time added to the whole animation's length. */
    public static final long END_SLACK_MS = 40L;

    /** How far the pop overshoots before settling to rest. */
    public static final float POP_PEAK = 1.5F;
    public static final float SELECT_GLOW_ALPHA = 0.24F;
    public static final float SELECT_GLOW_WOBBLE = 0.08F;
    public static final float SELECT_GLOW_WOBBLE_MS = 45.0F;
    public static final float POP_FLASH_ALPHA = 0.5F;

    // --- shatter and sparks -------------------------------------------------------

    public static final int SHATTER_STEP = 3;
    public static final int SHATTER_PER_STEP = 2;
    /** px/s. */
    public static final float SHATTER_SPEED = 26.0F;
    public static final float SHATTER_WHITE_MIX = 0.45F;
    public static final float SHATTER_BLACK_MIX = 0.3F;
    public static final int SPARK_COUNT = 6;
    public static final float SPARK_SPEED = 30.0F;
    public static final float SPARK_WHITE_MIX = 0.5F;
    public static final long BURST_LIFE_MS = 520L;
    public static final float BURST_GRAVITY = 120.0F;

    // --- the re-rolling numbers: a deterministic scramble -------------------------

    public static final String SCRAMBLE_GLYPHS = "0123456789%+ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /** How often a scrambled glyph repaints. */
    public static final long SCRAMBLE_STEP_MS = 45L;

    // --- light ----------------------------------------------------------------------

    public static final float LIGHT_ALPHA = 0.16F;
    public static final float LIGHT_WOBBLE = 0.06F;
    public static final float LIGHT_WOBBLE_MS = 220.0F;
    public static final float LIGHT_SHOWN_FROM = 0.01F;

    /** Warning red. */
    public static final int WARNING_RGB = 0xFF5555;
}
