package selnenor.vault.client.gui.screen.options.ui;

/**
 * Every motion and timing constant for the pane: the screen's vocabulary.
 * Callers reference these names instead of retyping numbers, so a screen-wide
 * retune is one edit here.
 */
public final class OptionsMotion {
    // --- Opening and inside the pane ---

    public static final long OPEN_MS = 190L;

    /** Open anticipation scale. */
    public static final float OPEN_SCALE_FROM = 0.965f;

    /**
     * Durations given to OptionsInput#pulseProgress go through GuiMotion.scaledMs, so the values
     * here apply before the motion preference.
     */
    public static final long TAB_IN_STAGGER_MS = 34L;
    public static final long TAB_IN_MS = 220L;
    public static final long ROW_IN_MS = 170L;
    public static final long ROW_STAGGER_MS = 14L;
    public static final long TOGGLE_MS = 130L;
    public static final long CYCLE_MS = 150L;
    public static final long VALUE_POP_MS = 170L;
    public static final long RESET_SPIN_MS = 320L;
    public static final long TOOLTIP_DELAY_MS = 320L;
    public static final long POPOVER_MS = 140L;
    public static final long CHANGED_PIP_MS = 220L;
    public static final long TOAST_MS = 4500L;
    public static final long TOAST_FADE_MS = 250L;
    public static final long CURSOR_BLINK_MS = 500L;

    // --- Springs ---
    public static final float SCROLL_RATE = 16.0f;
    /**
     * Rates are the k handed to OptionsInput#spring or OptionsScroll#update; SCROLL_RATE is
     * OptionsScroll's default. WHEEL_REST_MS is compared with a strict greater-than, so a rest of
     * exactly 450 ms is not enough.
     */
    public static final float KNOB_RATE = 26.0f;
    public static final float TAB_REACH_RATE = 20.0f;
    public static final float HOVER_RATE = 24.0f;
    public static final float GROUP_OPEN_RATE = 22.0f;

    // --- Pickups, highlight and damage numbers ---
    public static final long PICKUP_SPAWN_MS = 950L;
    public static final long PICKUP_SLIDE_MS = 200L;
    public static final long PICKUP_MERGE_POP_MS = 180L;
    public static final long HIGHLIGHT_POP_MS = 520L;
    public static final long DAMAGE_SPAWN_MS = 320L;
    public static final long DAMAGE_POP_MS = 150L;

    /** How long the cursor must rest on a control before the wheel goes to it. */
    public static final long WHEEL_REST_MS = 450L;

    private OptionsMotion() {
    }
}
