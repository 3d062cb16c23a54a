/*
 * Supports hit tests along the segment a projectile covered in one step: searchBox bounds the
 * candidate targets and entryPoint places the hit on a found target's box. Both take the same
 * inflation, so a target gathered by the search box is measured with the same padding.
 */
package selnenor.vault.skill.ability;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry for line-shaped hits along the segment a projectile moved over its last step.
 */
public final class BeamPierce {

    /** The default inflation applied to a target's bounding box when testing for a hit. */
    public static final float VANILLA_ENTITY_HIT_INFLATION = 0.3f;

    public static final double TARGET_SEARCH_MARGIN = 1.0;

    private BeamPierce() {
    }

    public static AABB searchBox(Vec3 segmentStart, Vec3 segmentEnd, double entityHitInflation) {
        // The box spanning both ends grows by the margin plus the inflation, 1.3 with the vanilla
        // 0.3, so targets whose inflated box only grazes the segment are still candidates.
        return new AABB(segmentStart, segmentEnd).m_82400_(TARGET_SEARCH_MARGIN + entityHitInflation);
    }

    /**
     * Where the segment first reaches the target's inflated box: the segment start when it already
     * lies inside the box, the entry point through the box when the segment crosses it, and otherwise
     * the point of the segment closest to the box center.
     */
    public static Vec3 entryPoint(Entity target, Vec3 segmentStart, Vec3 segmentEnd, double entityHitInflation) {
        AABB targetBox = target.m_142469_().m_82400_(entityHitInflation);
        if (targetBox.m_82390_(segmentStart)) {
            return segmentStart;
        }
        return targetBox.m_82371_(segmentStart, segmentEnd).orElseGet(() -> closestPointOnSegment(targetBox.m_82399_(), segmentStart, segmentEnd));
    }

    private static Vec3 closestPointOnSegment(Vec3 point, Vec3 segmentStart, Vec3 segmentEnd) {
        Vec3 segment = segmentEnd.m_82546_(segmentStart);
        double lengthSqr = segment.m_82556_();
        // A segment shorter than about 3e-5 has no usable direction and the division below would
        // blow up, so its start is returned.
        if (lengthSqr < 1.0E-9) {
            return segmentStart;
        }
        // Projects the point onto the segment and clamps the fraction to [0, 1]: start (0,0,0),
        // end (4,0,0) and point (6,1,0) give 1.5, clamped to 1, so (4,0,0) is returned.
        double along = Math.max(0.0, Math.min(1.0, point.m_82546_(segmentStart).m_82526_(segment) / lengthSqr));
        return segmentStart.m_82549_(segment.m_82490_(along));
    }
}
