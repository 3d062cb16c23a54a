package selnenor.vault.client.gui.screen.block.vaultstash;

/**
 * Motion tuning constants for {@link VaultStashScreen}.
 */
final class VaultStashMotion {

    /** Lock/grant stamp pop. */
    static final long LOCK_POP_MS = 280;
    /** The balance count's digit pop on a stock change. */
    static final long COUNT_POP_MS = 260;

    /** Rate at which the scroll ports ease toward their scroll targets. */
    static final float SCROLL_RATE = 26f;

    /** A log row's ease-in. */
    static final long LOG_ROW_IN_MS = 180;
    /** Cascade delay per row when the log list first appears. */
    static final long LOG_ROW_STAGGER_MS = 30;
    /** How long a fresh log row stays marked as fresh. */
    static final long LOG_FRESH_MS = 900;

    /** Caret blink period. */
    static final long CARET_BLINK_MS = 530;

    /** Duration of the flourish after a look is applied. */
    static final long LOOK_APPLIED_MS = 360;

    /** Period of the crate's bob. */
    static final long CRATE_BOB_MS = 2400;

    /** Duration of a slot's flash. */
    static final long SLOT_FLASH_MS = 600;

    /** Floater vertical rise. */
    static final float FLOATER_RISE = 8f;
    /** Higher floater vertical rise. */
    static final float FLOATER_RISE_HIGH = 16f;
    /** Floater total duration. */
    static final long FLOATER_MS = 900;

    /** Pixels per burst. */
    static final int BURST_PIXELS = 12;
    /** Pixels per lock/unlock burst. */
    static final int LOCK_BURST_PIXELS = 8;
    /** Pixels per look burst. */
    static final int LOOK_BURST_PIXELS = 14;
    /** Outward speed of burst pixels. */
    static final float BURST_SPEED = 40f;
    /** Outward speed of lock/unlock burst pixels. */
    static final float LOCK_BURST_SPEED = 30f;
    /** Outward speed of look burst pixels. */
    static final float LOOK_BURST_SPEED = 36f;
    /** Burst pixel lifetime. */
    static final long BURST_LIFE_MS = 500;

    /**
     * Holds constants only and is never instantiated.
     */
    private VaultStashMotion() {
    }
}
