/*
 * Scans one block column downward through collision shapes to find the surface a point stands on.
 */
package selnenor.vault.entity.boss.floor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Finds floor heights from the blocks' collision shapes.
 */
public final class FloorSurface {

    private FloorSurface() {}

    /**
     * Descends from {@code ceilingY} down to (inclusive) {@code lowestY} at
     * {@code (x, z)} and returns the top of the first solid block found below an
     * empty one, or NaN if there is none.
     */
    public static double topSurfaceBelow(BlockGetter level, double x, double ceilingY, double lowestY, double z) {
        // The column uses the floored x and z, and rows run from floor(ceilingY) down to
        // floor(lowestY), both inclusive. Solid rows at the top are skipped until an empty shape
        // is seen. With ceilingY 70.5 and lowestY 60, if row 70 is solid, 69 empty and 68 solid,
        // the result is 68 plus the top of that shape on the Y axis.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int bx = Mth.m_14107_(x);
        int bz = Mth.m_14107_(z);
        boolean passedAir = false;
        for (int by = Mth.m_14107_(ceilingY); by >= Mth.m_14107_(lowestY); by--) {
            cursor.m_122178_(bx, by, bz);
            VoxelShape shape = level.m_8055_(cursor).m_60812_(level, cursor);
            if (shape.m_83281_()) {
                passedAir = true;
            } else if (passedAir) {
                return by + shape.m_83297_(Direction.Axis.Y);
            }
        }

        // Test the result with Double.isNaN, because NaN is not equal to itself.
        return Double.NaN;
    }
}
