package selnenor.vault.client.gui.screen.block.cardbinder;

/**
 * Every animation duration, interpolation rate and size constant of the card-binder screen
 * in one place.
 */
public final class CardBinderMotion {

    private CardBinderMotion() {}

    // ===== Open / close =====

    public static final long OPEN_MS = 190;
    public static final float OPEN_SCALE_FROM = 0.965F;

    // ===== The book =====

    public static final float SCROLL_RATE = 20F;
    public static final float BOOK_SLIDE_RATE = 14F;
    public static final int WHEEL_ROWS = 1;

    // ===== Cells: arrivals, departures, reorders =====

    /** A moved cell glides from its old place to its new one. */
    public static final long CELL_MOVE_MS = 180;
    /** ...and arriving cells pop briefly (also moves too far to glide). */
    public static final long CELL_POP_MS = 220;
    /**
     * Peak scale a popping cell starts from before easing back to 1.
     */
    public static final float CELL_POP_SCALE = 1.3F;

    // ===== Selection =====

    public static final float MARK_RATE = 22F;
    public static final long MARK_POP_MS = 240;
    public static final float DIM_RATE = 16F;
    public static final float COUNTS_NOTHING_DIM = 0.5F;

    // ===== Box juice =====

    public static final long JUICE_FLIGHT_MS = 380;
    public static final long JUICE_STAGGER_MS = 22;
    public static final long JUICE_COUNT_POP_MS = 520;
    public static final long CARD_LANDING_WATCH_MS = 1500;
    public static final long DECK_SNAP_MS = 200;

    // ===== Quick-open: pack appears -> shakes -> rips -> card pops -> holds -> fades =====

    public static final long PACK_APPEAR_MS = 200;
    /**
     * The shake starts when the appear ends, and the rip follows at 200 + 220 = 420 ms.
     */
    public static final long PACK_SHAKE_MS = 220;
    /**
     * The pack fades over this span while the card is already popping, so the two overlap.
     */
    public static final long PACK_RIP_MS = 140;
    public static final long REVEAL_POP_MS = 240;
    /** Hold with no opening waiting; each waiting one shortens it by a step, down to the minimum. */
    public static final long REVEAL_HOLD_MS = 900;
    /**
     * Holds run 900, 750, 600, 450, then 300 ms for 0, 1, 2, 3, and 4 or more openings already
     * queued.
     */
    public static final long REVEAL_HOLD_MIN_MS = 300;
    public static final long REVEAL_HOLD_STEP_MS = 150;
    /**
     * A full opening with no queue takes 200 + 220 + 240 + 900 + 150 = 1710 ms.
     */
    public static final long REVEAL_FADE_MS = 150;
    /**
     * A revealed card is drawn at 16 * 2 = 32 px.
     */
    public static final float REVEAL_SCALE = 2F;
    /** The glow behind the revealed card. */
    public static final int REVEAL_BACKDROP_RADIUS = 26;
    /**
     * The bits are spread evenly around a circle, 36 degrees apart.
     */
    public static final int RIP_BIT_COUNT = 10;
    public static final int SPARKLE_COUNT = 4;
    public static final long RIP_BURST_MS = 360;

    // ===== Counts, floaters, feedback feel =====

    public static final long FOOTER_POP_MS = 320;
    public static final long INVENTORY_POP_MS = 320;
    public static final long FLOATER_MS = 900;
    public static final float FLOATER_RISE = 12F;
    public static final long JUICE_STRIKE_MS = 220;
    public static final float JUICE_TIP_ANGLE = -0.45F;
    public static final float JUICE_TIP_LIFT = 2F;
    public static final float JUICE_POUR_SCALE = 1.45F;
    public static final float JUICE_IN_HAND_ICON_ALPHA = 0.3F;
    public static final float LOCKED_ICON_ALPHA = 0.45F;
    public static final int SHATTER_BURST = 14;
    public static final float SHATTER_SPEED = 55F;
    public static final int JUICED_BURST = 12;
    public static final float JUICED_BURST_SPEED = 40F;
    public static final long BURST_LIFE_MS = 450;
    public static final float BURST_GRAVITY = 90F;

    public static final long MARK_OVERRIDE_MS = 1500;
    public static final long ARROW_FLASH_MS = 360;

    public static final int BOX_TOOLTIP_ABOVE_CENTRE = 16;
}
