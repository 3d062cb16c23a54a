/*
 * Works out magnetic snapping for a HUD piece being dragged in the editor. snap builds x and y
 * target lists from fixed screen guides and from every piece in the given list. best then checks
 * the piece's two edges and its centre on each axis against those targets. Each axis is settled on
 * its own, so a result can shift along x, y, both or neither, with a Guide for each axis that
 * moved. The class keeps no state.
 */
package selnenor.vault.client.gui.screen.hud;

import selnenor.vault.client.hud.HudEntry;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The HUD editor's edge snapping.
 *
 * <p>Snapping compares the edges and centre of the piece being moved against the screen guides
 * (the edges, the centre axes, and the hotbar's edges) and against the other pieces, and returns
 * the nudge that lands one on a target together with the guide to draw. On equal distance, a
 * screen guide wins over another piece.
 */
final class HudEditorSnap {

    /** Edges snap within this many pixels of a target. */
    static final int SNAP_DISTANCE = 4;

    /** Gap kept from the screen edge. */
    static final int EDGE_MARGIN = 2;

    /** Half the hotbar's width. */
    static final int HOTBAR_HALF_WIDTH = 91;

    /**
     * Height of the hotbar band above the canvas bottom; the y hotbar guide sits this far up.
     */
    static final int HOTBAR_HEIGHT = 22;

    /** What a guide was snapping to, which is also how it is drawn. */
    enum Kind {
        EDGE,
        CENTRE,
        HOTBAR,
        PIECE
    }

    /** A line to draw across the canvas where something just snapped. */
    record Guide(boolean vertical, int at, Kind kind) {
    }

    /** An adjusted position and the guides (if any) that produced it. */
    record Result(int x, int y, @Nullable Guide guideX, @Nullable Guide guideY) {
    }

    /**
     * A coordinate on one axis that a moving edge can land on, tagged with what put it there.
     */
    public record Target(int at, HudEditorSnap.Kind kind) {
    }

    /** Where an edge would land if shifted onto a target, and what pulled it there. */
    public record Match(int shift, int distance, int at, HudEditorSnap.Kind kind) {
    }

    private HudEditorSnap() {
    }

    /**
     * Snaps an edge of the piece onto the nearest guide or other piece within {@link #SNAP_DISTANCE}.
     */
    static HudEditorSnap.Result snap(int x, int y, int width, int height, int canvasWidth, int canvasHeight, List<HudEntry> pieces) {
        int centreX = canvasWidth / 2;

        List<HudEditorSnap.Target> xTargets = new ArrayList<>(List.of(
                new HudEditorSnap.Target(EDGE_MARGIN, HudEditorSnap.Kind.EDGE),
                new HudEditorSnap.Target(canvasWidth - EDGE_MARGIN, HudEditorSnap.Kind.EDGE),
                new HudEditorSnap.Target(centreX, HudEditorSnap.Kind.CENTRE),
                new HudEditorSnap.Target(centreX - HOTBAR_HALF_WIDTH, HudEditorSnap.Kind.HOTBAR),
                new HudEditorSnap.Target(centreX + HOTBAR_HALF_WIDTH, HudEditorSnap.Kind.HOTBAR)));

        List<HudEditorSnap.Target> yTargets = new ArrayList<>(List.of(
                new HudEditorSnap.Target(EDGE_MARGIN, HudEditorSnap.Kind.EDGE),
                new HudEditorSnap.Target(canvasHeight - EDGE_MARGIN, HudEditorSnap.Kind.EDGE),
                new HudEditorSnap.Target(canvasHeight / 2, HudEditorSnap.Kind.CENTRE),
                new HudEditorSnap.Target(canvasHeight - HOTBAR_HEIGHT, HudEditorSnap.Kind.HOTBAR)));

        for (HudEntry other : pieces) {
            xTargets.add(new HudEditorSnap.Target(other.x(), HudEditorSnap.Kind.PIECE));
            xTargets.add(new HudEditorSnap.Target(other.x() + other.width(), HudEditorSnap.Kind.PIECE));
            xTargets.add(new HudEditorSnap.Target(Math.round(other.x() + other.width() / 2F), HudEditorSnap.Kind.PIECE));

            yTargets.add(new HudEditorSnap.Target(other.y(), HudEditorSnap.Kind.PIECE));
            yTargets.add(new HudEditorSnap.Target(other.y() + other.height(), HudEditorSnap.Kind.PIECE));
            yTargets.add(new HudEditorSnap.Target(other.y() - 1, HudEditorSnap.Kind.PIECE));
            yTargets.add(new HudEditorSnap.Target(other.y() + other.height() + 1, HudEditorSnap.Kind.PIECE));
        }

        // For example, on a 320-wide canvas with no pieces, centreX is 160. A piece at x 158 that
        // is 20 wide has edges 158, 178 and 168; target 160 is 2 away, so the shift is +2, x
        // becomes 160 and a vertical CENTRE guide is drawn at 160.
        HudEditorSnap.Match matchX = best(new int[]{x, x + width, Math.round(x + width / 2F)}, xTargets);
        HudEditorSnap.Match matchY = best(new int[]{y, y + height, Math.round(y + height / 2F)}, yTargets);

        // An axis with no target within SNAP_DISTANCE keeps its value and gets no guide.
        return new HudEditorSnap.Result(
                x + (matchX == null ? 0 : matchX.shift()),
                y + (matchY == null ? 0 : matchY.shift()),
                matchX == null ? null : new HudEditorSnap.Guide(true, matchX.at(), matchX.kind()),
                matchY == null ? null : new HudEditorSnap.Guide(false, matchY.at(), matchY.kind())
        );
    }

    private static @Nullable HudEditorSnap.Match best(int[] edges, List<HudEditorSnap.Target> targets) {
        HudEditorSnap.Match best = null;
        for (int edge : edges) {
            for (HudEditorSnap.Target target : targets) {
                // Every edge is tested against every target, so a match found late can still
                // replace one found earlier.
                int distance = Math.abs(target.at() - edge);
                if (distance > SNAP_DISTANCE)
                    continue;

                // Only a strictly closer match replaces the current best. The exception is a
                // non-PIECE target, which also replaces it at equal distance, so a tied later
                // screen guide wins while a tied piece never replaces anything.
                if (best == null
                        || distance < best.distance()
                        || (distance == best.distance() && target.kind() != HudEditorSnap.Kind.PIECE)) {
                    // shift is signed: a positive value moves the piece right or down.
                    best = new HudEditorSnap.Match(target.at() - edge, distance, target.at(), target.kind());
                }
            }
        }

        return best;
    }

}
