/*
 * Builds axis-aligned boxes reaching the given radius each way from a centre, so each side is
 * twice the radius.
 */
package selnenor.vault.util;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Boxes centred on a point.
 */
public class AABBHelper {

    public static AABB create(Vec3 center, float radius) {
        // Uses one radius on all three axes; radius 2 around (0, 0, 0) gives (-2, -2, -2) to (2,
        // 2, 2).
        return create(center, radius, radius, radius);
    }

    public static AABB create(Vec3 center, double xRadius, double yRadius, double zRadius) {
        return new AABB(center.f_82479_ - xRadius, center.f_82480_ - yRadius, center.f_82481_ - zRadius,
                center.f_82479_ + xRadius, center.f_82480_ + yRadius, center.f_82481_ + zRadius);
    }
}
