/*
 * Gathers the bounty board's animation durations, pixel offsets, scales and opacities as static
 * constants, plus one rarity lookup for idle glint intervals. The class holds no state and is
 * never instantiated, so screen code reads the values directly.
 */
package selnenor.vault.client.gui.screen.bounty;

import selnenor.vault.gear.VaultGearRarity;

/**
 * Every timing and scale the bounty board's motion uses, in one place.
 */
final class BountyBoardMotion {
    /** How long the opening animation takes, in ms. */
    static final long OPEN_MS = 190;

    /** Scale the board starts at on open and eases up to 1.0. */
    static final float OPEN_SCALE_FROM = 0.965f;

    /** Length of the scroll-flip: laying a scroll down, or picking one up. */
    static final long SCROLL_FLIP_MS = 380;

    /** Gap between successive scrolls' flips. */
    static final long SCROLL_FLIP_STAGGER_MS = 110;

    /** Length of the one-shot sheen that sweeps a scroll. */
    static final long SCROLL_GLINT_MS = 620;

    /** Time between a scroll's idle glints, by rarity. */
    static long glintEveryMs(VaultGearRarity rarity) {
        // Rarer scrolls glint more often: OMEGA every 2.4 s, EPIC every 4 s and RARE every 6 s,
        // while any other rarity waits 9 s. A null rarity throws from the switch instead of
        // reaching default, so callers must pass one.
        return switch (rarity) {
            case RARE -> 6000;
            case EPIC -> 4000;
            case OMEGA -> 2400;
            default -> 9000;
        };
    }

    /** Length of the slide-off when a scroll leaves (it drifts up and fades). */
    static final long SCROLL_LEAVE_MS = 450;

    /** How far (px) a leaving scroll rises as it fades out. */
    static final int SCROLL_LEAVE_RISE = 26;

    /** Length of the one-shot "done" bounce when a scroll is finished. */
    static final long FINISHED_BOUNCE_MS = 520;

    /** Px a hovered scroll rises. */
    static final int SCROLL_HOVER_LIFT = 4;

    /** Px a SELECTED scroll rises past the others. */
    static final int SCROLL_SELECTED_LIFT = 2;

    /** Period of the active ring's breathing pulse. */
    static final int ACTIVE_RING_BREATHE_MS = 1600;

    /** How dim the active ring becomes at the pulse's low point (1 = never dims). */
    static final float ACTIVE_RING_MIN_ALPHA = 0.55f;

    /** Opacity an UNSELECTED scroll dims to while one is selected (0 = invisible, 1 = full). */
    static final float UNSELECTED_DIM = 0.22f;

    /** Duration of the "done" checkmark's stamp-in on a finished card. */
    static final long DONE_CHECK_STAMP_MS = 240;
    /** Scale the checkmark STARTS at before stamping down to its resting size — the overshoot. */
    static final float DONE_CHECK_STAMP_FROM_SCALE = 1.6f;

    /** Period of the claim-token bob. */
    static final int CLAIM_TOKEN_BOB_MS = 900;
    /** Amplitude (px) of the claim-token bob. */
    static final int CLAIM_TOKEN_BOB_PIXELS = 2;
    /** Ticks between the claim-token sparks. */
    static final int CLAIM_TOKEN_SPARK_EVERY_TICKS = 7;
    /** Period of the claim label's pulse. */
    static final int CLAIM_LABEL_PULSE_MS = 1400;
    /** Duration of the claim flight animation. */
    static final long CLAIM_FLY_MS = 650;

    /**
     * The private constructor keeps the class from being instantiated, so only its static members
     * are used.
     */
    private BountyBoardMotion() {
    }
}
