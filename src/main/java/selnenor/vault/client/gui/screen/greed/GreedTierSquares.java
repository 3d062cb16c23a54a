/*
 * Builds the pixel frames for Greed tier squares and gives each square state its glow settings.
 * framePixels reads a grayscale texture and paints one frame per State at SIZE and GROWN_SIZE,
 * keyed by SquareKey; BoardFrames.lipShadedOrGenerated takes the texture as an Optional and
 * receives a generated spec alongside it. The same map gets one hover ring per size, keyed by
 * RingKey. playingPlateMask turns the grown PLAYING frame from that map into an opacity mask for a
 * glint sweep. The locked look is the available metal faded toward the window grey with a slight
 * gold tint.
 */
package selnenor.vault.client.gui.screen.greed;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.button.GlintSweep;
import selnenor.vault.client.gui.screen.player.board.BoardFrames;
import selnenor.vault.client.gui.screen.player.greed.GreedTreePalette;
import selnenor.vault.client.gui.screen.player.prestige.PrestigeLadderPalette;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

final class GreedTierSquares {

    static final int SIZE = 30;
    /**
     * Grown frames are made by repeating the middle of the base texture by 2 pixels, so they are
     * SIZE + 2 wide.
     */
    static final int GROWN_SIZE = SIZE + 2;
    static final String GLOW_USE = "tier_square";
    static final float GLOW_RADIUS_SHARE = 0.8f;
    static final ResourceLocation UNLOCK_MARKER = VaultMod.id("textures/gui/greed-tiers/unlock_marker.png");
    static final int UNLOCK_MARKER_WIDTH = 4;
    static final int UNLOCK_MARKER_HEIGHT = 5;
    static final float UNLOCK_MARKER_LOCKED_OPACITY = 0.5f;

    private static final ResourceLocation GRAYSCALE = VaultMod.id("textures/gui/greed-tiers/tier_square.png");

    private static final BoardFrames.FrameSpec GENERATED_SPEC =
            new BoardFrames.FrameSpec(BoardFrames.Shape.CUT_SQUARE, SIZE, 3, BoardFrames.RimPattern.PLAIN);
    private static final BoardFrames.FrameSpec GROWN_SPEC =
            new BoardFrames.FrameSpec(BoardFrames.Shape.CUT_SQUARE, GROWN_SIZE, 3, BoardFrames.RimPattern.PLAIN);

    private static final int HOVER_RING_ARGB = 0xFFFFF0C8;

    private static final int WINDOW_GREY = 0xC6C6C6;
    private static final float LOCKED_FADE_TOWARD_WINDOW = 0.75f;
    private static final float LOCKED_GOLD_TINT = 0.08f;
    private static final int LOCKED_NUMBER_INK = 0x3A3328;
    private static final float LOCKED_NUMBER_INK_SHARE = 0.55f;

    private static final float LEARNED_FACE_ACCENT = 0.26f;
    private static final float LEARNED_LIP_ACCENT = 0.7f;
    private static final float AVAILABLE_LIP_ACCENT = 0.3f;

    /**
     * opaque is row-major with size * size entries; coordinates outside the square are never
     * covered.
     */
    record PlateMask(boolean[] opaque, int size) implements GlintSweep.Mask {
        @Override
        public boolean covers(int x, int y) {
            return x >= 0 && y >= 0 && x < size && y < size && opaque[y * size + x];
        }
    }

    /**
     * Expects the map built by framePixels; a pixel counts as opaque when its alpha byte is
     * non-zero.
     */
    static PlateMask playingPlateMask(Map<Object, int[]> frames) {
        int[] plate = frames.get(new SquareKey(State.PLAYING, true));
        boolean[] opaque = new boolean[plate.length];
        for (int i = 0; i < plate.length; i++) opaque[i] = (plate[i] >>> 24) != 0;
        return new PlateMask(opaque, GROWN_SIZE);
    }

    /**
     * Each state sets the glow strength and colour behind its square and whether that glow pulses.
     */
    enum State {

        LOCKED(0.00f, false, 0xFFB42E),

        BEATEN(0.08f, false, 0xFFB42E),

        PLAYING(0.55f, true, 0xFFB42E),

        NEXT_TRIAL(0.38f, true, 0xE05CFF);

        private final float glowAlpha;
        private final boolean breathes;

        private final int glowRgb;

        State(float glowAlpha, boolean breathes, int glowRgb) {
            this.glowAlpha = glowAlpha;
            this.breathes = breathes;
            this.glowRgb = glowRgb;
        }

        /**
         * For a breathing state the alpha swings between 70% and 100% of its base: PLAYING gives
         * 0.55 * 0.7 = 0.385 at breath 0 and 0.55 at breath 1.
         */
        float glowAlpha(float breath) {
            return breathes ? glowAlpha * (0.7f + 0.3f * breath) : glowAlpha;
        }

        int glowRgb() {
            return glowRgb;
        }
    }

    record SquareKey(State state, boolean grown) {}

    record RingKey(boolean grown) {}

    private GreedTierSquares() {}

    static Map<Object, int[]> framePixels() {
        Optional<int[]> base = BoardFrames.readPixels(GRAYSCALE, SIZE);
        // If the base texture cannot be read, this is empty too and both sizes go to
        // lipShadedOrGenerated without a texture.
        Optional<int[]> grownBase = base.map(pixels -> BoardFrames.growByRepeatingMiddle(pixels, SIZE, 2));
        Map<Object, int[]> frames = new LinkedHashMap<>();
        for (State state : State.values()) {
            BoardFrames.PaintedLook look = lookOf(state);
            frames.put(new SquareKey(state, false),
                    BoardFrames.lipShadedOrGenerated(base, GENERATED_SPEC, look.metal(), look.faceRgb(), look.lipRgb()));
            frames.put(new SquareKey(state, true),
                    BoardFrames.lipShadedOrGenerated(grownBase, GROWN_SPEC, look.metal(), look.faceRgb(), look.lipRgb()));
        }

        // Rings are traced from the BEATEN frame's silhouette and stored only by size, so one ring
        // per size serves every state.
        frames.put(new RingKey(false),
                BoardFrames.silhouetteRing(frames.get(new SquareKey(State.BEATEN, false)), SIZE, HOVER_RING_ARGB));
        frames.put(new RingKey(true),
                BoardFrames.silhouetteRing(frames.get(new SquareKey(State.BEATEN, true)), GROWN_SIZE, HOVER_RING_ARGB));
        return frames;
    }

    /**
     * Colours the number on a locked square by mixing the faded face with dark ink at
     * LOCKED_NUMBER_INK_SHARE.
     */
    static int lockedNumberRgb() {
        return ColorUtil.mixRgb(fadedLockedMetal().face(), LOCKED_NUMBER_INK, LOCKED_NUMBER_INK_SHARE);
    }

    private static BoardFrames.PaintedLook lookOf(State state) {
        return switch (state) {
            case LOCKED -> {
                BoardFrames.Metal metal = fadedLockedMetal();
                yield new BoardFrames.PaintedLook(metal, metal.face(), metal.lip());
            }
            case BEATEN -> BoardFrames.accented(GreedTreePalette.METAL_AVAILABLE,
                    0xFFB42E, 0f, AVAILABLE_LIP_ACCENT);
            case PLAYING -> BoardFrames.accented(GreedTreePalette.METAL_LEARNED,
                    0xFFB42E, LEARNED_FACE_ACCENT, LEARNED_LIP_ACCENT);
            case NEXT_TRIAL -> BoardFrames.accented(PrestigeLadderPalette.METAL_LEARNED,
                    0xE05CFF, LEARNED_FACE_ACCENT, LEARNED_LIP_ACCENT);
        };
    }

    /**
     * Fades every channel of the available metal the same way, so the locked square keeps its
     * shading but looks washed out.
     */
    private static BoardFrames.Metal fadedLockedMetal() {
        BoardFrames.Metal base = GreedTreePalette.METAL_AVAILABLE;
        return new BoardFrames.Metal(
                faded(base.outline()),
                faded(base.highlightBright()),
                faded(base.highlight()),
                faded(base.middle()),
                faded(base.shade()),
                faded(base.deep()),
                faded(base.lip()),
                faded(base.face()));
    }

    /**
     * Mixes toward WINDOW_GREY by LOCKED_FADE_TOWARD_WINDOW, then toward the gold by
     * LOCKED_GOLD_TINT.
     */
    private static int faded(int rgb) {
        return ColorUtil.mixRgb(ColorUtil.mixRgb(rgb, WINDOW_GREY, LOCKED_FADE_TOWARD_WINDOW),
                0xFFB42E, LOCKED_GOLD_TINT);
    }
}
