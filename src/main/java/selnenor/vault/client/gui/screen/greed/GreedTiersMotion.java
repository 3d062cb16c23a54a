package selnenor.vault.client.gui.screen.greed;

/**
 * The motion timings for the tier board.
 */
final class GreedTiersMotion {

    /** The open's fade+scale, and where its scale starts. */
    static final long OPEN_MS = 190;

    /**
     * The open scales from 0.965 up to full size over OPEN_MS.
     */
    static final float OPEN_SCALE_FROM = 0.965F;

    /** Each square's rise on first sight, and the pause between two of them. */
    static final long SQUARE_IN_MS = 210;

    /**
     * Square n starts n * 22 ms after the first. The tenth square (n = 9) starts at 198 ms and
     * ends at 408 ms.
     */
    static final long SQUARE_IN_STAGGER_MS = 22;

    static final int SQUARE_IN_RISE_PIXELS = 6;

    /** The number's pop after it changes. */
    static final long NUMBER_POP_MS = 280;

    /**
     * Same 0.25 as GreedTiersBanner.NUMBER_POP_GROWTH, kept as a separate constant.
     */
    static final float NUMBER_POP_GROWTH = 0.25F;

    /** The inspected ring's rise into existence. */
    static final long INSPECTED_RING_IN_MS = 220;

    /** The idle glint's first delay and its repeat interval. */
    static final long ACTIVE_GLINT_FIRST_MS = 450;

    /**
     * Glints fall at 450, 3950, 7450 ms and so on.
     */
    static final long ACTIVE_GLINT_EVERY_MS = 3500;

    /** The shake's duration and amplitude. */
    static final long SHAKE_MS = 260;

    static final int SHAKE_PIXELS = 3;

    /** A line's reveal, and the pause between lines. */
    static final long LINE_IN_MS = 200;

    /**
     * Line n starts revealing n * 30 ms after the first.
     */
    static final long LINE_IN_STAGGER_MS = 30;

    static final int LINE_IN_SLIDE_PIXELS = 5;

    static final float CHIP_POP_GROWTH = 0.30F;

    /** The climb to a changed total. */
    static final long COUNT_UP_MS = 360;

    /** The panel's scroll spring rate. */
    static final float PANEL_SCROLL_RATE = 18.0F;

    /**
     * Pixels scrolled per wheel step.
     */
    static final int WHEEL_STEP_PIXELS = 26;

    /** The reputation fill's spring rate. */
    static final float REPUTATION_FILL_RATE = 6.0F;

    static final int TRIAL_READY_TEXT_PULSE_MS = 1400;

    static final int READY_BREATH_MS = 1100;

    /** The claim pop's rise and the burst it sends out. */
    static final float CLAIM_POP_RISE_PIXELS = 14.0F;

    static final int CLAIM_BURST_PIXELS = 10;

    static final float CLAIM_BURST_SPEED = 55.0F;

    static final long CLAIM_BURST_LIFE_MS = 520;

    private GreedTiersMotion() {
    }
}
