/*
 * Merges voxel shapes into one by folding the operator over them, left to right, from a starting
 * shape.
 */
package selnenor.vault.util;

import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VoxelUtils {

    /**
     * Joins every shape with the operator, left to right.
     */
    public static VoxelShape combineAll(BooleanOp op, VoxelShape... shapes) {
        VoxelShape result = Shapes.m_83040_();

        for (VoxelShape shape : shapes) {
            result = Shapes.m_83113_(result, shape, op);
        }

        // The joined shape is reduced once, after all joins rather than after each.
        return result.m_83296_();
    }
}
