package selnenor.vault.client.gui.screen.player.greed;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.screen.player.board.BoardFrames;
import selnenor.vault.client.gui.screen.player.board.BoardNodeState;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.greed.tree.GreedTreeNodeKind;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Builds the plate frame pixels for greed-tree nodes: a grayscale mask repainted in metal when one
 * is present, otherwise a drawn frame or a generated one.
 */
final class GreedTreeFrames {
    /**
     * Folder of the drawn frames and of the per-kind grayscale masks,
     * {@code <kind.getConfigName()>_grayscale.png}.
     */
    private static final String DRAWN_FRAMES_FOLDER = "textures/gui/greed-nodes/frames/";
    /**
     * Mask files must be named with the kind's config name followed by this suffix.
     */
    private static final String GRAYSCALE_SUFFIX = "_grayscale.png";

    private GreedTreeFrames() {}

    /** The inputs that decide one plate's pixels. */
    record FrameKey(GreedTreeNodeKind kind, BoardNodeState state, int accentRgb) {}

    /** Reads the grayscale mask for a kind, if there is one. */
    static Optional<int[]> grayscaleFrame(GreedTreeNodeKind kind) {
        // The mask is read at the kind's frame size. A missing file yields an empty Optional,
        // which sends framePixels to the drawn or generated path.
        return BoardFrames.readPixels(VaultMod.id(DRAWN_FRAMES_FOLDER + kind.getConfigName() + GRAYSCALE_SUFFIX),
                kind.getFrameSize());
    }

    /** A present grayscale mask is repainted; otherwise the drawn frame or a generated one is used. */
    static int[] framePixels(FrameKey key, Optional<int[]> grayscale) {
        GreedTreeNodeKind kind = key.kind();
        BoardNodeState state = key.state();
        // This switch covers every state without a default, so adding a state fails to compile
        // until a metal is chosen here.
        BoardFrames.Metal metal = switch (state) {
            case LEARNED -> GreedTreePalette.METAL_LEARNED;
            case PENDING -> GreedTreePalette.METAL_PENDING;
            case AVAILABLE -> GreedTreePalette.METAL_AVAILABLE;
            case LOCKED -> GreedTreePalette.METAL_LOCKED;
        };

        // Tint the face and lip by state.
        int face = metal.face();
        int lip = metal.lip();
        // LEARNED takes the strongest accent tint. AVAILABLE only tints the lip, PENDING pulls the
        // lip towards gold, and LOCKED keeps the plain metal.
        if (state == BoardNodeState.LEARNED) {
            face = ColorUtil.mixRgb(face, key.accentRgb(), 0.26f);
            lip = ColorUtil.mixRgb(lip, key.accentRgb(), 0.7f);
        } else if (state == BoardNodeState.AVAILABLE) {
            lip = ColorUtil.mixRgb(lip, key.accentRgb(), 0.3f);
        } else if (state == BoardNodeState.PENDING) {
            face = ColorUtil.mixRgb(face, key.accentRgb(), 0.16f);
            lip = ColorUtil.mixRgb(lip, GreedTreePalette.GOLD_LIGHT, 0.6f);
        }

        // A mask always wins over drawn frames, and the accent reaches it only through the tinted
        // face and lip.
        if (grayscale.isPresent()) {
            return BoardFrames.repaintGrayscaleBlended(grayscale.get(), kind.getFrameSize(), metal, face, lip);
        }
        return BoardFrames.drawnOrGenerated(drawnFrame(kind, state), frameSpec(kind), metal, face, lip,
                key.accentRgb());
    }

    /** The spec of the generated frame for a kind. */
    private static BoardFrames.FrameSpec frameSpec(GreedTreeNodeKind kind) {
        int size = kind.getFrameSize();
        // Every kind needs a spec here, since the switch has no default.
        return switch (kind) {
            case CORE -> new BoardFrames.FrameSpec(BoardFrames.Shape.CIRCLE, size, 4, BoardFrames.RimPattern.TEETH);
            case MINOR -> new BoardFrames.FrameSpec(BoardFrames.Shape.CIRCLE, size, 2, BoardFrames.RimPattern.PLAIN);
            case MAJOR -> new BoardFrames.FrameSpec(BoardFrames.Shape.OCTAGON, size, 3, BoardFrames.RimPattern.PLAIN);
            case ULTIMATE -> new BoardFrames.FrameSpec(BoardFrames.Shape.STAR, size, 3, BoardFrames.RimPattern.PLAIN);
        };
    }

    /** Location of the drawn frame for a kind and state. */
    private static ResourceLocation drawnFrame(GreedTreeNodeKind kind, BoardNodeState state) {
        // CORE uses only two drawn frames, locked and one shared by all other states. Other kinds
        // use one file per kind and state.
        String name = kind == GreedTreeNodeKind.CORE
                ? (state == BoardNodeState.LOCKED ? "core_locked" : "core")
                : kind.getConfigName() + "_" + state.getTextureName();
        return VaultMod.id("textures/gui/greed-nodes/frames/" + name + ".png");
    }

}
