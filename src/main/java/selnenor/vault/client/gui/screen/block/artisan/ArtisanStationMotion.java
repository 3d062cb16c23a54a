/*
 * Timing and motion constants for the artisan station's animations, kept in one class so effects
 * share the same numbers. Names ending in _MS are durations, the counts are particle numbers per
 * burst, and the remaining floats are speeds, rises, arcs, scales or rates used by the drawing
 * code. REFUSE_POP_MS is the lifetime of the red error pop that the level-up tab shows when its
 * disabled button is clicked.
 */
package selnenor.vault.client.gui.screen.block.artisan;

final class ArtisanStationMotion {

    static final long OPEN_MS = 190L;

    static final long FLY_MS = 340L;
    static final float FLY_ARC = -16.0F;

    static final int BURST_COUNT = 8;
    static final float BURST_SPEED = 45.0F;
    static final long BURST_LIFE_MS = 450L;
    static final float BURST_GRAVITY = 90.0F;

    static final long SLOT_FLASH_MS = 420L;
    static final float SLOT_FLASH_ALPHA = 0.45F;

    static final long PART_LIT_MS = 1500L;

    static final long TAB_ICON_CYCLE_MS = 2000L;
    static final long EMPTY_GEAR_ICON_MS = 2000L;
    static final long MIGRATE_COUNT_DELAY_MS = 260L;
    static final long MIGRATE_COUNT_STAGGER_MS = 45L;
    static final long RISK_PULSE_MS = 900L;
    static final long RESULT_WAIT_MS = 2000L;

    static final float GAUGE_RATE = 9.0F;
    static final long GAUGE_BLINK_MS = 620L;

    static final float HIGHLIGHT_RATE = 18.0F;

    static final long REFUSE_POP_MS = 1100L;

    static final int UNBREAKABLE_BURST_COUNT = 26;
    static final float UNBREAKABLE_BURST_SPEED = 70.0F;
    static final long UNBREAKABLE_BURST_LIFE_MS = 950L;
    static final long UNBREAKABLE_POP_MS = 1900L;
    static final float UNBREAKABLE_POP_RISE = 18.0F;
    /**
     * The unbreakable and level-up pops both have a from scale and an end scale, and the level-up
     * tab's refuse pop instead passes fixed scale and rise values directly.
     */
    static final float UNBREAKABLE_POP_SCALE_FROM = 1.9F;
    static final float UNBREAKABLE_POP_SCALE = 1.2F;
    static final float REFUSE_POP_RISE = 12.0F;

    static final int LEVEL_UP_BURST_COUNT = 22;
    static final long LEVEL_UP_POP_MS = 1700L;
    static final float LEVEL_UP_POP_RISE = 16.0F;
    static final float LEVEL_UP_POP_SCALE_FROM = 1.8F;
    static final float LEVEL_UP_POP_SCALE = 1.2F;

    static final long ROW_IN_MS = 170L;
    static final long ROW_IN_STAGGER_MS = 14L;
    static final float ROW_IN_SLIDE = 8.0F;

    private ArtisanStationMotion() {
    }

}
