/*
 * Turns a terminal's screen toward the nearest player within LOOK_RANGE blocks of its centre, or
 * back to zero when none is near. Each tick saves the current angles as the old ones, then moves
 * yaw and pitch a fifth of the way to the target. getYaw and getPitch blend old and new by the
 * partial tick, and yaw is kept in [-π, π) so it turns the short way.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The spectator terminal's screen, which turns to look at the nearest player within eight blocks
 * (client side). Yaw and pitch are in radians and eased each tick.
 */
public class SpectatorTerminalTileEntity extends BlockEntity {
    private static final double LOOK_RANGE = 8.0D;
    private static final float EASE = 0.2F;

    private float yaw;
    private float yawOld;
    private float pitch;
    private float pitchOld;

    public SpectatorTerminalTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SPECTATOR_TERMINAL_ENTITY, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, SpectatorTerminalTileEntity tile) {
        tile.yawOld = tile.yaw;
        tile.pitchOld = tile.pitch;
        double cx = pos.m_123341_() + 0.5D;
        double cy = pos.m_123342_() + 0.5D;
        double cz = pos.m_123343_() + 0.5D;
        Player player = level.m_45924_(cx, cy, cz, LOOK_RANGE, false);
        float targetYaw = 0.0F;
        float targetPitch = 0.0F;
        if (player != null) {
            double dx = player.m_20185_() - cx;
            double dy = player.m_20188_() - cy;
            double dz = player.m_20189_() - cz;
            // atan2(dx, dz) measures yaw from +Z: a player due east (dx 3, dz 0) gives π/2.
            targetYaw = (float) Math.atan2(dx, dz);
            targetPitch = (float) Math.atan2(dy, Math.sqrt(dx * dx + dz * dz));
        }
        // Wrapping the difference picks the short turn: from yaw 3.0 to target -3.0 the raw step
        // is -6.0, wrapped to about 0.28, so the screen crosses the ±π seam instead of spinning
        // back.
        float yawTurn = wrap(targetYaw - tile.yaw);
        tile.yaw = wrap(tile.yaw + yawTurn * EASE);
        tile.pitch += (targetPitch - tile.pitch) * EASE;
    }

    private static float wrap(float angle) {
        float twoPi = (float) (Math.PI * 2.0D);
        while (angle >= Math.PI) {
            angle -= twoPi;
        }
        while (angle < -Math.PI) {
            angle += twoPi;
        }
        return angle;
    }

    public float getYaw(float partialTick) {
        // Wraps the step again so interpolation across the ±π seam doesn't sweep the long way
        // round.
        return this.yawOld + wrap(this.yaw - this.yawOld) * partialTick;
    }

    public float getPitch(float partialTick) {
        return Mth.m_14179_(partialTick, this.pitchOld, this.pitch);
    }
}
