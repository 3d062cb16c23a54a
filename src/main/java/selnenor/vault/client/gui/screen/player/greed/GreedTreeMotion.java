/*
 * Holds the timing, scale, count and distance values for greed-tree animation as static constants.
 * `BOARD` passes 21 of them by position into a `BoardMotion`; the rest are not passed into it.
 * Each value is a primitive `static final` with a literal initialiser, so it is a compile-time
 * constant, and classes that read it keep the value they were compiled with until they are
 * recompiled.
 */
package selnenor.vault.client.gui.screen.player.greed;

import selnenor.vault.client.gui.screen.player.board.BoardMotion;

/**
 * Every timing and intensity value used while animating greed-tree nodes.
 *
 * <p>{@link #BOARD} hands the shared values to {@link BoardMotion}.</p>
 */
final class GreedTreeMotion {
    static final int POP_MS = 300;
    static final float POP_SCALE = 0.3f;
    static final float ULTIMATE_POP_TIME_FACTOR = 1.4f;
    static final int PEND_MS = 160;
    static final float PEND_SCALE = 0.14f;
    static final int PIP_POP_MS = 300;
    static final int PIP_STAGGER_MS = 60;
    static final int READY_PERIOD_MS = 1600;
    static final int PENDING_BREATHE_PERIOD_MS = 700;
    static final int SHOCK_MAJOR_MS = 560;
    static final int SHOCK_ULTIMATE_MS = 950;
    static final int SHOCK_ULTIMATE_SECOND_DELAY_MS = 120;
    static final float SHOCK_ULTIMATE_SECOND_DURATION_FACTOR = 0.8f;
    static final int LINK_DRAW_MS = 420;
    static final int PULSE_MS = 720;
    static final int PULSE_DELAY_MS = 160;
    static final int PULSE_TAIL_PIXELS = 16;
    static final int SHAKE_MS = 260;
    static final float SHAKE_PIXELS = 2.0f;
    static final int DENY_MS = 240;
    static final int UNLEARN_MS = 260;
    static final int RESPEC_STAGGER_MS = 45;
    static final int LEARN_STAGGER_MS = 90;
    static final int RING_GLINT_MS = 1100;
    static final int RING_GLINT_PAUSE_MS = 3400;
    static final int RING_GLINT_LENGTH = 6;
    static final int HUD_POP_MS = 260;
    static final float HUD_POP_SCALE = 0.35f;
    static final int CORE_FLASH_MS = 600;
    static final int CORE_BREATHE_PERIOD_MS = 1500;
    static final float GLOW = 0.8f;
    static final float POP_SIZE = 1.0f;
    static final float POP_TIME = 1.0f;
    static final float LINK_FLOW_SPEED = 1.0f;
    /**
     * 0.024 pixels per millisecond works out to 24 pixels per second.
     */
    static final float LINK_FLOW_PIXELS_PER_MS = 0.024f;
    static final int LINK_FLOW_SPACING = 14;
    /**
     * Spark counts grow with node weight: minor 10, major 22, ultimate 44. Each later set also has
     * a higher speed and a longer life.
     */
    static final int MINOR_SPARKS = 10;
    static final float MINOR_SPARK_SPEED = 0.05f;
    static final int MINOR_SPARK_LIFE_MS = 520;
    static final int MAJOR_SPARKS = 22;
    static final float MAJOR_SPARK_SPEED = 0.07f;
    static final int MAJOR_SPARK_LIFE_MS = 700;
    static final int ULTIMATE_SPARKS = 44;
    static final float ULTIMATE_SPARK_SPEED = 0.10f;
    static final int ULTIMATE_SPARK_LIFE_MS = 950;
    /**
     * Plan and unlearn bursts use far fewer and slower sparks than any learn burst.
     */
    static final int PLAN_SPARKS = 5;
    static final float PLAN_SPARK_SPEED = 0.035f;
    static final int PLAN_SPARK_LIFE_MS = 320;
    static final int UNLEARN_SPARKS = 6;
    static final float UNLEARN_SPARK_SPEED = 0.03f;
    static final int UNLEARN_SPARK_LIFE_MS = 420;
    static final float SPARK_TRAVEL = 220.0f;
    static final float SPARK_TRAVEL_EASE_MS = 220.0f;
    static final float SPARK_FALL = 6.0f;
    static final int MOTE_COUNT = 34;
    static final float UNLEARN_SCALE = 0.14f;
    /**
     * Arguments are positional and must follow `BoardMotion`'s constructor order. Swapping two
     * neighbouring ints, such as `DENY_MS` and `UNLEARN_MS`, still compiles but silently swaps
     * their meanings.
     */
    static final BoardMotion BOARD = new BoardMotion(POP_MS, POP_SCALE, POP_SIZE, POP_TIME,
            ULTIMATE_POP_TIME_FACTOR, PEND_MS, PEND_SCALE, DENY_MS, UNLEARN_MS, UNLEARN_SCALE,
            PIP_POP_MS, PIP_STAGGER_MS, LINK_DRAW_MS, CORE_FLASH_MS, HUD_POP_MS,
            SHAKE_MS, SHAKE_PIXELS,
            SPARK_TRAVEL, SPARK_TRAVEL_EASE_MS, SPARK_FALL, MOTE_COUNT);

    private GreedTreeMotion() {}
}
