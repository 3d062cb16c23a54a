/*
 * Finds floor heights for placing floor effects in a client level by reading block collision
 * shapes. floorBelow walks down from a cast point, and floorNear searches a small step window
 * around a known floor, giving NaN when the spot is blocked or lacks headroom. viewerShowShare and
 * keepForViewer thin out floors raised just above the local player so they do not crowd the view.
 */
package selnenor.vault.client.particles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class FloorPlacement {
    private static final double MAX_STEP_UP = 1.0;
    private static final double MAX_STEP_DOWN = 2.0;
    private static final double MIN_HEADROOM = 0.5;
    private static final double EDGE_EPSILON = 0.001;
    private static final int FLOOR_SEARCH_DEPTH_BELOW_CAST_BLOCKS = 3;

    private static final double VIEWER_COMFORT_RISE = 0.6;
    private static final double VIEWER_COMFORT_RADIUS = 8.0;
    private static final float SHARE_SHOWN_ABOVE_VIEWER = 0.25f;

    private FloorPlacement() {
    }

    public static double floorBelow(ClientLevel level, Vec3 position) {
        // Starts just below the position, so a point resting exactly on a block top, such as y
        // 64.0, tests block 63 under it.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(position.f_82479_, position.f_82480_ - EDGE_EPSILON, position.f_82481_);
        // Checks the start block and three below it, four in all; with none solid the cast height
        // itself is returned.
        for (int i = 0; i <= FLOOR_SEARCH_DEPTH_BELOW_CAST_BLOCKS; i++) {
            VoxelShape shape = level.m_8055_(cursor).m_60812_(level, cursor);
            if (!shape.m_83281_()) {
                // Never report a floor above the cast position itself.
                return Math.min(position.f_82480_, cursor.m_123342_() + shape.m_83297_(Direction.Axis.Y));
            }
            cursor.m_122173_(Direction.DOWN);
        }
        return position.f_82480_;
    }

    public static double floorNear(ClientLevel level, double x, double nearFloorY, double z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int blockX = Mth.m_14107_(x);
        int blockZ = Mth.m_14107_(z);
        // The window runs from one block above to two below; a floor near 64.0 scans blocks 64,
        // 63, 62 and 61, top down, and the first non-empty shape decides.
        int start = Mth.m_14107_(nearFloorY + MAX_STEP_UP - EDGE_EPSILON);
        int end = Mth.m_14107_(nearFloorY - MAX_STEP_DOWN - EDGE_EPSILON);
        for (int y = start; y >= end; y--) {
            cursor.m_122178_(blockX, y, blockZ);
            BlockState state = level.m_8055_(cursor);
            VoxelShape shape = state.m_60812_(level, cursor);
            if (shape.m_83281_()) continue;

            double topY = y + shape.m_83297_(Direction.Axis.Y);
            // A shape reaching above the step-up limit is taken as a wall and ends the search,
            // rather than looking for a lower floor under it.
            if (topY > nearFloorY + MAX_STEP_UP + EDGE_EPSILON) return Double.NaN;
            return hasHeadroom(level, blockX, topY, blockZ) ? topY : Double.NaN;
        }
        return Double.NaN;
    }

    private static boolean hasHeadroom(ClientLevel level, int blockX, double floorTop, int blockZ) {
        // The block holding the space just above the floor top is the one to test for a ceiling.
        int headY = Mth.m_14107_(floorTop + EDGE_EPSILON);
        // A top in the middle of a block, as 64.5 for a half block, counts as clear without
        // reading the block above.
        if (headY < floorTop - EDGE_EPSILON) return true;
        BlockPos above = new BlockPos(blockX, headY, blockZ);
        VoxelShape ceiling = level.m_8055_(above).m_60812_(level, above);
        if (ceiling.m_83281_()) return true;
        // The ceiling's lowest point must sit at least half a block above the floor; over a top of
        // 64.0 a full block above fails, while a shape starting at 64.5 passes.
        return headY + ceiling.m_83288_(Direction.Axis.Y) >= floorTop + MIN_HEADROOM;
    }

    public static boolean keepForViewer(double x, double floorY, double z, float roll) {
        // Strict comparison: with a share of 0.25 only rolls below 0.25 keep the pixel, and a
        // share of 1 keeps every roll below 1.
        return roll < viewerShowShare(x, floorY, z);
    }

    public static float viewerShowShare(double x, double floorY, double z) {
        LocalPlayer viewer = Minecraft.m_91087_().f_91074_;
        // With no player, or a floor no more than 0.6 above the player's feet, everything shows; a
        // player at 64 keeps a floor at 64.5 whole, while one at 65 goes on to the distance test.
        if (viewer == null || floorY - viewer.m_20186_() <= VIEWER_COMFORT_RISE) return 1f;

        // A floor raised above the viewer shows only a share of its pixels close around them.
        double dx = x - viewer.m_20185_();
        double dz = z - viewer.m_20189_();
        // Raised floors more than 8 blocks away horizontally show in full, so only a small circle
        // around the player is thinned.
        if (dx * dx + dz * dz > VIEWER_COMFORT_RADIUS * VIEWER_COMFORT_RADIUS) return 1f;
        return SHARE_SHOWN_ABOVE_VIEWER;
    }
}
