/*
 * Splits controller-relative eye offsets into walls and turns each wall's blocks into world-space
 * eye shapes. groupEyes gives every offset the horizontal direction that points from its wall back
 * toward the controller. It then builds one immutable face per non-empty wall, in a fixed
 * direction order. Each face answers eyeCentre, the average block centre, and eyes, which sorts
 * its blocks along the wall and pairs neighbours into Eye boxes set half a block into the room.
 */
package selnenor.vault.core.vault.challenge.temple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * The geometry of one wall of watcher eyes: the eye offsets grouped by the
 * horizontal direction facing into the room, and the world-space eyes made
 * from pairs of eye blocks. Offsets are controller-relative.
 */
public final class WatcherFace {
    /**
     * The eye's vertical radius: 1.0 block tall.
     */
    private static final double EYE_HALF_HEIGHT = 0.5D;

    /**
     * One eye in world space.
     */
    public record Eye(Vec3 front, Vec3 along, Vec3 inward, double halfLength, double halfHeight) {
    }

    private final Direction inward;
    private final List<BlockPos> eyeOffsets;

    private WatcherFace(Direction inward, List<BlockPos> eyeOffsets) {
        this.inward = inward;
        // The face keeps its own unmodifiable list, which getEyeOffsets returns as is.
        this.eyeOffsets = List.copyOf(eyeOffsets);
    }

    /**
     * Groups offsets into faces by their dominant horizontal axis; each face
     * looks back toward the controller.
     */
    public static List<WatcherFace> groupEyes(List<BlockPos> eyeOffsets) {
        Map<Direction, List<BlockPos>> byWall = new HashMap<>();
        for (var eye : eyeOffsets) {
            // The larger of |x| and |z| picks the wall, with ties going to the X axis. Offset (-6,
            // 2, 1) lies on the west wall and faces EAST, while (0, y, 0) falls to WEST.
            var inward = Math.abs(eye.m_123341_()) >= Math.abs(eye.m_123343_())
                    ? (eye.m_123341_() < 0 ? Direction.EAST : Direction.WEST)
                    : (eye.m_123343_() < 0 ? Direction.SOUTH : Direction.NORTH);
            byWall.computeIfAbsent(inward, key -> new ArrayList<>()).add(eye);
        }

        var faces = new ArrayList<WatcherFace>();
        // Walking the fixed horizontal order instead of the HashMap keys keeps the face order the
        // same between calls. Walls with no eyes produce no face, so there are at most four faces.
        for (var inward : Direction.Plane.HORIZONTAL) {
            var eyes = byWall.get(inward);
            if (eyes != null) {
                faces.add(new WatcherFace(inward, eyes));
            }
        }
        return faces;
    }

    public List<BlockPos> getEyeOffsets() {
        return this.eyeOffsets;
    }

    /**
     * The mean of all eye block centres, in world space.
     */
    public Vec3 eyeCentre(BlockPos controller) {
        double x = 0, y = 0, z = 0;
        for (var eye : this.eyeOffsets) {
            x += eye.m_123341_() + 0.5D;
            y += eye.m_123342_() + 0.5D;
            z += eye.m_123343_() + 0.5D;
        }
        // For an empty face, the sums are zero and the result is the controller's own corner
        // rather than a division by zero.
        var count = Math.max(1, this.eyeOffsets.size());
        return new Vec3(controller.m_123341_() + x / count, controller.m_123342_() + y / count, controller.m_123343_() + z / count);
    }

    /**
     * One {@link Eye} per consecutive pair of eye blocks along the wall; an
     * odd last block is left unpaired.
     */
    public List<Eye> eyes(BlockPos controller) {
        var eyes = new ArrayList<Eye>();
        var inwardNormal = Vec3.m_82528_(this.inward.m_122436_());
        // This is the horizontal axis perpendicular to inward: a wall facing east or west runs
        // along Z.
        var along = this.inward.m_122434_() == Direction.Axis.X ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(1.0D, 0.0D, 0.0D);

        // Sort the blocks along the wall so neighbours pair up.
        var sorted = new ArrayList<>(this.eyeOffsets);
        sorted.sort((a, b) -> Integer.compare(this.sideOf(a), this.sideOf(b)));
        // Indices are paired 0-1, 2-3 and so on, so five blocks give two eyes.
        for (int index = 0; index + 1 < sorted.size(); index += 2) {
            var first = sorted.get(index);
            var second = sorted.get(index + 1);
            // Example: blocks (-6, 2, 0) and (-6, 2, 1) give the relative centre (-5.5, 2.5, 1.0).
            var middle = new Vec3(
                    (first.m_123341_() + second.m_123341_()) / 2.0D + 0.5D,
                    (first.m_123342_() + second.m_123342_()) / 2.0D + 0.5D,
                    (first.m_123343_() + second.m_123343_()) / 2.0D + 0.5D);
            // The eye's front sits half a block inward of the pair's centre.
            var front = middle.m_82520_(controller.m_123341_(), controller.m_123342_(), controller.m_123343_()).m_82549_(inwardNormal.m_82490_(0.5D));
            // Blocks at side 0 and side 1 give (1 + 1) / 2 = 1.0, an eye two blocks long; two
            // blocks at the same side give 0.5.
            var halfLength = (Math.abs(this.sideOf(second) - this.sideOf(first)) + 1) / 2.0D;
            eyes.add(new Eye(front, along, inwardNormal, halfLength, EYE_HALF_HEIGHT));
        }
        return eyes;
    }

    /**
     * The block's coordinate along the wall.
     */
    private int sideOf(BlockPos eye) {
        // An east- or west-facing wall is ordered by z, and a north- or south-facing wall by x.
        return this.inward.m_122434_() == Direction.Axis.X ? eye.m_123343_() : eye.m_123341_();
    }
}
