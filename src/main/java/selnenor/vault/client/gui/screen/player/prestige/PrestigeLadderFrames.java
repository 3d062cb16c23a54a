package selnenor.vault.client.gui.screen.player.prestige;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.screen.player.board.BoardFrames;
import selnenor.vault.client.gui.screen.player.board.BoardNodeState;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Builds the prestige ladder's frame pixels. Power frames come from one grayscale image (or are
 * generated when it is missing), apex frames from drawn textures; each is coloured by the metal of its
 * node state, tinted toward the tier accent.
 */
public final class PrestigeLadderFrames {
    /** The power frame's side, in screen pixels. */
    public static final int POWER_FRAME_SIZE = 26;
    /** The apex frame's side, in screen pixels. */
    public static final int APEX_SIZE = POWER_FRAME_SIZE * 12 / 7;
    /** The drawn crown icon. */
    public static final ResourceLocation CROWN_ICON =
            VaultMod.id("textures/gui/screen/tab_icon_prestige_powers.png");

    private static final String DRAWN_FOLDER = "textures/gui/prestige-ladder/";
    private static final ResourceLocation POWER_GRAYSCALE =
            VaultMod.id(DRAWN_FOLDER + "frames/power_grayscale.png");
    private static final BoardFrames.FrameSpec POWER_SPEC =
            new BoardFrames.FrameSpec(BoardFrames.Shape.CUT_SQUARE, POWER_FRAME_SIZE, 3,
                    BoardFrames.RimPattern.PLAIN);
    /**
     * APEX_SIZE is 26 × 12 / 7 in integer arithmetic, which is 44 px.
     */
    private static final BoardFrames.FrameSpec APEX_SPEC =
            new BoardFrames.FrameSpec(BoardFrames.Shape.PYRAMID, APEX_SIZE, 4,
                    BoardFrames.RimPattern.STRIPES);

    private PrestigeLadderFrames() {}

    public enum Piece {
        POWER, APEX
    }

    /** Identifies one baked frame: the piece, its node state and the accent colour it is tinted with. */
    public record FrameKey(Piece piece, BoardNodeState state, int accentRgb) {}

    /**
     * Returns tierCount × (number of node states) power frames plus 2 apex frames, in insertion
     * order: tiers from 1 up, then apex. A tierCount of 0 or less gives apex frames only. Lookups
     * must rebuild the same key, using tierColor(depth, tierCount) as the power accent.
     */
    public static Map<FrameKey, int[]> allFrames(int tierCount) {
        Map<FrameKey, int[]> frames = new LinkedHashMap<>();
        // Read once and shared by every frame built here.
        Optional<int[]> powerGrayscale = BoardFrames.readPixels(POWER_GRAYSCALE, POWER_FRAME_SIZE);
        for (int depth = 1; depth <= tierCount; depth++) {
            int tierColor = PrestigeLadderPalette.tierColor(depth, tierCount);
            for (BoardNodeState state : BoardNodeState.values()) {
                FrameKey key = new FrameKey(Piece.POWER, state, tierColor);
                frames.put(key, framePixels(key, powerGrayscale));
            }
        }
        // Apex frames use a fixed magenta accent and only come learned or locked.
        for (BoardNodeState state : new BoardNodeState[]{BoardNodeState.LEARNED, BoardNodeState.LOCKED}) {
            // The apex accent is MAGENTA for every tier count.
            FrameKey key = new FrameKey(Piece.APEX, state, PrestigeLadderPalette.MAGENTA);
            frames.put(key, framePixels(key, powerGrayscale));
        }
        return frames;
    }

    private static int[] framePixels(FrameKey key, Optional<int[]> grayscale) {
        boolean isApex = key.piece() == Piece.APEX;
        // Any apex that isn't locked is drawn with the learned metal.
        BoardNodeState renderState = isApex && key.state() != BoardNodeState.LOCKED
                ? BoardNodeState.LEARNED : key.state();
        // The switch lists every state with no default, so adding a BoardNodeState fails to
        // compile until a metal is chosen here.
        BoardFrames.Metal base = switch (renderState) {
            case LEARNED -> PrestigeLadderPalette.METAL_LEARNED;
            case AVAILABLE -> PrestigeLadderPalette.METAL_AVAILABLE;
            case LOCKED -> PrestigeLadderPalette.METAL_LOCKED;
            case PENDING -> PrestigeLadderPalette.METAL_PENDING;
        };

        int face = base.face();
        int lip = base.lip();
        // Mix weights toward the accent: learned face 0.24 and lip 0.72; available lip only, 0.32.
        // Pending has face 0.16, with its lip pulled 0.60 toward PLANNED_PINK instead. Locked
        // keeps the plain metal.
        if (renderState == BoardNodeState.LEARNED || (isApex && renderState != BoardNodeState.LOCKED)) {
            face = ColorUtil.mixRgb(face, key.accentRgb(), 0.24F);
            lip = ColorUtil.mixRgb(lip, key.accentRgb(), 0.72F);
        } else if (renderState == BoardNodeState.AVAILABLE) {
            lip = ColorUtil.mixRgb(lip, key.accentRgb(), 0.32F);
        } else if (renderState == BoardNodeState.PENDING) {
            face = ColorUtil.mixRgb(face, key.accentRgb(), 0.16F);
            lip = ColorUtil.mixRgb(lip, PrestigeLadderPalette.PLANNED_PINK, 0.60F);
        }

        // Apex frames ignore the grayscale image. The drawn texture depends only on whether the
        // state is locked.
        if (isApex) {
            return BoardFrames.drawnOrGenerated(
                    drawnApex(key.state()), APEX_SPEC, base, face, lip, key.accentRgb());
        }
        return BoardFrames.grayscaleOrGenerated(grayscale, POWER_SPEC, base, face, lip);
    }

    /**
     * LOCKED maps to apex_locked.png and every other state to apex.png.
     */
    private static ResourceLocation drawnApex(BoardNodeState state) {
        return VaultMod.id(DRAWN_FOLDER + (state == BoardNodeState.LOCKED ? "apex_locked.png" : "apex.png"));
    }
}
