/*
 * Collects the prestige ladder's animation timings, scales and spark budgets as package-visible
 * constants in a class that is never instantiated. One subset is passed, in a fixed order, to the
 * BoardMotion constructor to build the shared BOARD object. The rest are not passed to it and
 * exist only as the separate constants here. Editing a value that feeds BOARD changes that shared
 * object, not only a prestige-only setting.
 */
package selnenor.vault.client.gui.screen.player.prestige;

import selnenor.vault.client.gui.screen.player.board.BoardMotion;

/**
 * All of the ladder's motion clocks, in one place: the shared board beats plus the prestige-only ones.
 */
final class PrestigeLadderMotion {
    /**
     * This pop group, down to TOP_TIER_POP_TIME_FACTOR, is passed to BOARD together with POP_SIZE
     * and POP_TIME further down, so a change here changes the shared board motion.
     */
    static final int POP_MS = 300;
    static final float POP_SCALE = 0.3F;
    static final float TOP_TIER_POP_TIME_FACTOR = 1.4F;
    static final int PEND_MS = 160;
    static final float PEND_SCALE = 0.14F;
    static final int DENY_MS = 240;
    static final int UNLEARN_MS = 260;
    static final float UNLEARN_SCALE = 0.14F;
    /**
     * None of the ready, breathe, shock, rise, socket-open delay, ledge or stagger values are
     * arguments to BOARD, so changing them leaves that object untouched.
     */
    static final int READY_PERIOD_MS = 1600;
    static final int PENDING_BREATHE_PERIOD_MS = 700;
    static final int SHOCK_MS = 620;
    static final int SHOCK_TOP_MS = 950;
    static final int SHOCK_TOP_SECOND_DELAY_MS = 120;
    static final float SHOCK_TOP_SECOND_DURATION_FACTOR = 0.8F;
    static final int RISE_MS = 720;
    static final int RISE_DELAY_MS = 140;
    static final int SHAKE_MS = 260;
    static final float SHAKE_PIXELS = 2.0F;
    static final int SOCKET_POP_MS = 320;
    static final int SOCKET_OPEN_DELAY_MS = 260;
    static final int SOCKET_STAGGER_MS = 70;
    static final int SPINE_DRAW_MS = 460;
    static final int LEDGE_GLINT_MS = 1100;
    static final int LEDGE_GLINT_PAUSE_MS = 3600;
    static final int LEDGE_GLINT_LENGTH = 8;
    static final int LEDGE_REVEAL_SWEEP_LENGTH = 10;
    static final int HUD_POP_MS = 260;
    static final float HUD_POP_SCALE = 0.3F;
    static final int APEX_FLOOR_FLASH_MS = 600;
    static final int APEX_FLASH_MS = 500;
    static final float APEX_POP_SCALE = 0.18F;
    static final int LEARN_STAGGER_MS = 90;
    static final int REMOVE_STAGGER_MS = 45;
    static final int APEX_BREATHE_PERIOD_MS = 1100;
    static final float GLOW = 0.8F;
    static final float POP_SIZE = 1.0F;
    static final float POP_TIME = 1.0F;
    static final float SPINE_FLOW_SPEED = 0.3F;
    static final float SPINE_FLOW_PIXELS_PER_MS = 0.024F;
    static final int SPINE_FLOW_SPACING = 16;
    static final int PULSE_TAIL_PIXELS = 16;
    /**
     * None of the per-event spark counts, speeds or lifetimes go into BOARD. Of the spark and mote
     * values, it receives only SPARK_TRAVEL, SPARK_TRAVEL_EASE_MS, SPARK_FALL and MOTE_COUNT.
     */
    static final int PLAN_SPARKS = 5;
    static final float PLAN_SPARK_SPEED = 0.035F;
    static final int PLAN_SPARK_LIFE_MS = 320;
    static final int LEARN_SPARKS_BASE = 18;
    static final int LEARN_SPARKS_PER_TIER = 2;
    static final int TOP_TIER_SPARKS = 40;
    static final float LEARN_SPARK_SPEED_BASE = 0.06F;
    static final float LEARN_SPARK_SPEED_PER_TIER = 0.006F;
    static final int LEARN_SPARK_LIFE_MS = 640;
    static final int TOP_TIER_SPARK_LIFE_MS = 950;
    static final int UNLEARN_SPARKS = 6;
    static final float UNLEARN_SPARK_SPEED = 0.03F;
    static final int UNLEARN_SPARK_LIFE_MS = 420;
    static final int APEX_ARRIVAL_SPARKS = 10;
    static final float APEX_ARRIVAL_SPARK_SPEED = 0.05F;
    static final int APEX_ARRIVAL_SPARK_LIFE_MS = 520;
    static final int UNLOCK_SEAL_SPARKS = 26;
    static final float UNLOCK_SEAL_SPARK_SPEED = 0.07F;
    static final int UNLOCK_SEAL_SPARK_LIFE_MS = 700;
    static final int UNLOCK_WAKE_SPARKS = 5;
    static final float UNLOCK_WAKE_SPARK_SPEED = 0.035F;
    static final int UNLOCK_WAKE_SPARK_LIFE_MS = 420;
    static final int UNLOCK_APEX_SPARKS = 34;
    static final float UNLOCK_APEX_SPARK_SPEED = 0.08F;
    static final int UNLOCK_APEX_SPARK_LIFE_MS = 900;
    static final float SPARK_TRAVEL = 220.0F;
    static final float SPARK_TRAVEL_EASE_MS = 220.0F;
    static final float SPARK_FALL = 6.0F;
    static final int MOTE_COUNT = 34;
    /**
     * The arguments are positional, and many of them share a type. If two ints or two floats were
     * swapped in this list, such as DENY_MS and UNLEARN_MS, the code would still compile while
     * each value fed the other's slot.
     */
    static final BoardMotion BOARD = new BoardMotion(
            POP_MS, POP_SCALE, POP_SIZE, POP_TIME, TOP_TIER_POP_TIME_FACTOR,
            PEND_MS, PEND_SCALE,
            DENY_MS, UNLEARN_MS, UNLEARN_SCALE,
            SOCKET_POP_MS, SOCKET_STAGGER_MS, SPINE_DRAW_MS,
            APEX_FLASH_MS, HUD_POP_MS, SHAKE_MS,
            SHAKE_PIXELS, SPARK_TRAVEL, SPARK_TRAVEL_EASE_MS, SPARK_FALL, MOTE_COUNT
    );

    private PrestigeLadderMotion() {}
}
