package selnenor.vault.client.gui.screen.block.toolstation;

/**
 * Timing and distance for everything the Tool Station animates.
 */
final class ToolStationMotion {
    static final long OPEN_MS = 190;

    static final long POP_MS = 620;

    static final long FLY_MS = 340;

    /** Each settled slot trails the previous by this much, so the flights overlap as a cascade. */
    static final long APPLY_STAGGER_MS = 70;

    static final long ICON_POP_MS = 280;

    static final long CHIP_COLOUR_MS = 2_400;

    static final long EMPTY_SLOT_BREATHE_MS = 2_200;

    /** Spring rate of the outline marking the chosen material chip. */
    static final float MATERIAL_SLIDE_RATE = 16.0F;

    static final long FIND_FLASH_MS = 900;

    /**
     * These three values are used together by the tab's refusal pop: it lasts 1.1 seconds at 1.3
     * times the text scale, with a rise of 10.
     */
    static final long REFUSE_POP_MS = 1_100;
    static final float REFUSE_POP_SCALE = 1.3F;
    static final float REFUSE_POP_RISE = 10;

    private ToolStationMotion() {
    }
}
