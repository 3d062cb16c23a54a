/*
 * Holds the greed board's 0xRRGGBB colours, its stone shades, four metal sets, and the seal style.
 * `GreedTreeFrames` picks a metal by node state and then tints that metal's face and lip toward
 * the accent. `GreedRingPipsTooltip` draws its pips with `SHADOW`, `PIP_DARK` and `WHITE`. Only
 * `GOLD` and two of the metals are public; everything else is visible inside this package only.
 */
package selnenor.vault.client.gui.screen.player.greed;

import selnenor.vault.client.gui.screen.player.board.BoardFrames;
import selnenor.vault.client.gui.screen.player.board.BoardSeal;
import selnenor.vault.client.gui.screen.player.board.BoardTextures;

/**
 * Colours, stone, metals and seal style of the greed board.
 */
public final class GreedTreePalette {
    public static final int GOLD = 0xFFB42E;
    static final int GOLD_LIGHT = 0xFFD77A;
    static final int GOLD_PALE = 0xFFF3C4;
    static final int GOLD_FLOW = 0xFFCF6A;
    static final int WHITE = 0xFFFFFF;
    /**
     * Used as the dark square drawn behind each ring pip.
     */
    static final int SHADOW = 0x0A0806;

    // Links.
    static final int LINK_DARK = 0x2A231B;
    static final int LINK_OPEN = 0x7A6440;
    static final int LINK_LIT = 0xE9A32C;

    /** How much of {@link #LINK_LIT} mixes into a lit link's outline. */
    static final float LIT_LINK_OUTLINE_ALPHA = 0.5f;

    static final int LINK_DRAW_HEAD = 0xFFF7D8;

    // Ring tracks and pips.
    static final int RING_DARK = 0x1B1611;
    static final int RING_OPEN_BASE = 0x221B14;
    static final int RING_LEARNED_BASE = 0x2A2016;
    /**
     * Fill colour of an unlit ring pip.
     */
    static final int PIP_DARK = 0x3A3026;
    static final int PIP_CORE_DARK = 0x1B1611;

    static final int PENDING_GLOW = 0xFFE08A;

    static final int DENY_RED = 0xFF4A3A;

    static final int UNLEARN_SPARK = 0x8F8676;
    static final int UNLEARN_SPARK_DARK = 0x5F584C;

    static final int LABEL_DIM = 0x6B6158;

    static final int ULTIMATE_LABEL = 0xC99A3E;

    static final int MOTE = 0xFFC45A;

    // Points readout.
    static final int POINTS_NUMBER = 0xFFAA00;
    static final int POINTS_ZERO = 0x8A8A8A;
    static final int POINTS_NEGATIVE = 0xFF5555;
    static final int POINTS_LABEL = 0xE0D6C0;
    static final int POINTS_SUBLINE = 0x8C8070;

    /**
     * Four stone shades passed by position into `StonePalette`, so their order follows that
     * constructor.
     */
    static final BoardTextures.StonePalette STONE = new BoardTextures.StonePalette(
            0x0E0B08, 0x15110D, 0x110E0B, 0x19140F);

    /**
     * Each metal is eight positional colours. Frames use its `face()` and `lip()` only as starting
     * points before the per-state accent tint, so changing these shifts every plate in that state.
     */
    public static final BoardFrames.Metal METAL_LEARNED = new BoardFrames.Metal(
            0x1A1004, 0xFFF6CF, 0xFFE08A, 0xF0B232,
            0xA9690F, 0x6B3F07, 0x5A3606, 0x2A1D0E);
    public static final BoardFrames.Metal METAL_AVAILABLE = new BoardFrames.Metal(
            0x0B0907, 0xF4EFE4, 0xD2CBBB, 0x9B9383,
            0x605A4F, 0x3E3A33, 0x2B261F, 0x1C1814);
    static final BoardFrames.Metal METAL_LOCKED = new BoardFrames.Metal(
            0x070605, 0x6C6356, 0x595046, 0x423B33,
            0x2C2722, 0x1F1B17, 0x1C1814, 0x15120E);
    static final BoardFrames.Metal METAL_PENDING = new BoardFrames.Metal(
            0x1A1004, 0xFFFFFF, 0xFFF4CF, 0xF6DC96,
            0xB98F45, 0x7A5A22, 0x4A3412, 0x241A0E);

    /**
     * The seal style carries only its label text here.
     */
    static final BoardSeal.Style SEAL = new BoardSeal.Style("Unlock Greed Nodes");

    private GreedTreePalette() {}
}
