/*
 * Holds every colour the ladder board uses as hex constants, plus stone and metal palettes and the
 * seal style. The one computed colour is each tier's accent, blended between the low and high tier
 * colours.
 */
package selnenor.vault.client.gui.screen.player.prestige;

import selnenor.vault.client.gui.screen.player.board.BoardFrames;
import selnenor.vault.client.gui.screen.player.board.BoardSeal;
import selnenor.vault.client.gui.screen.player.board.BoardTextures;
import selnenor.vault.client.util.color.ColorUtil;

/**
 * Every colour on the ladder board. Per-tier colours blend between {@link #LOW_TIER} and
 * {@link #HIGH_TIER} in {@link #tierColor}.
 */
public final class PrestigeLadderPalette {
    public static final int LOW_TIER = 0x8F6BFF;
    public static final int HIGH_TIER = 0xFF4FD8;
    /**
     * PrestigeLadderFrames gives this fixed accent to both apex frames, so apex frames do not take
     * a tier colour from tierColor.
     */
    public static final int MAGENTA = 0xE05CFF;

    static final int PALE_PINK = 0xFFE6FF;
    static final int PLANNED_PINK = 0xFFC6F4;
    static final int WHITE = 0xFFFFFF;
    static final int KNOWLEDGE_TEAL = 0x40D7B1;
    static final int SHADOW = 0x060408;
    static final int DENY_RED = 0xFF3A5A;

    /**
     * This colour is written with eight hex digits, unlike the six-digit colours around it, so it
     * carries a top byte as well.
     */
    public static final int HOVER_OUTLINE_ARGB = 0x8CFFE1FF;
    static final int UNLEARN_SPARK = 0x857A8C;
    static final int UNLEARN_SPARK_DARK = 0x5B5163;
    static final int MOTE = 0xE278FF;

    static final int SPINE_SHADOW = 0x09070B;
    static final int SPINE_DARK = 0x251C2B;
    static final int SPINE_LIT_BASE = 0x2A1D33;
    static final int SPINE_DRAW_HEAD = 0xFFF2FF;

    static final int LEDGE_TOP = 0x2C2333;
    static final int LEDGE_TOP_OWNED_BASE = 0x3A2C44;
    static final int LEDGE_BRICK_SEAM = 0x100C13;
    static final int LEDGE_BRICK_LIGHT = 0x1D1622;
    static final int LEDGE_BRICK = 0x19131D;
    static final int LEDGE_BOTTOM = 0x0C090F;

    static final int SOCKET_OVER = 0xFF5577;
    static final int SOCKET_OPEN_BASE = 0x3A2F42;
    static final int SOCKET_OPEN_CENTRE = 0x120E15;
    static final int SOCKET_CLOSED = 0x231B28;

    static final int COUNTER_NEGATIVE = 0xFF5577;
    static final int COUNTER_LABEL = 0xE6DBEA;
    static final int COUNTER_SUBLINE = 0x8A7C94;
    static final int COUNTER_ZERO = 0x8A8A8A;

    static final BoardTextures.StonePalette STONE =
            new BoardTextures.StonePalette(0x0C090E, 0x151118, 0x110E13, 0x1A141D);

    /**
     * The eight values are positional. PrestigeLadderFrames reads face() and lip() from the metal
     * that matches a node's state and then tints them toward the accent.
     */
    public static final BoardFrames.Metal METAL_LEARNED = new BoardFrames.Metal(
            0x17061D, 0xFFE9FF, 0xF2A9FF, 0xC95EE8,
            0x8A2FAE, 0x541870, 0x3D1052, 0x1E0C27);
    static final BoardFrames.Metal METAL_AVAILABLE = new BoardFrames.Metal(
            0x0B090D, 0xF2EEF6, 0xCEC7DA, 0x958CA3,
            0x5D5568, 0x3C3544, 0x2A2430, 0x18141C);
    static final BoardFrames.Metal METAL_LOCKED = new BoardFrames.Metal(
            0x070608, 0x635A6B, 0x514959, 0x3C3542,
            0x29232D, 0x1C1820, 0x19151C, 0x121015);
    static final BoardFrames.Metal METAL_PENDING = new BoardFrames.Metal(
            0x17061D, 0xFFFFFF, 0xFFE6FB, 0xF4BDEC,
            0xB56FAE, 0x73366C, 0x4B2047, 0x23101F);

    static final BoardSeal.Style SEAL = new BoardSeal.Style("Unlock Prestige");

    private PrestigeLadderPalette() {}

    public static int tierColor(int depth, int tierCount) {
        // The progress value runs from 0 at depth 1 to 1 at the last tier. For example, with
        // tierCount 5 and depth 3 it is (3 - 1) / 4 = 0.5. With one tier or fewer, the divisor
        // would be zero or negative, so progress is fixed at 0. Depths outside 1..tierCount are
        // not clamped here.
        float progress = tierCount <= 1 ? 0.0F : (depth - 1) / (float) (tierCount - 1);
        return ColorUtil.mixRgb(LOW_TIER, HIGH_TIER, progress);
    }
}
