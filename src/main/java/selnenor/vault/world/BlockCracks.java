/*
 * Paints the vanilla crack overlay on a block without mining it. Each position gets its own fixed
 * breaker id, so repeated calls update a single overlay and clear removes it. Nothing is stored
 * between calls; the caller passes the stage each time.
 */
package selnenor.vault.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Shows vanilla's destroy-crack overlay on blocks that aren't really being mined, by sending
 * vanilla's own break-progress update through {@link ServerLevel#m_6801_}. The block itself is never
 * touched; {@link #clear} removes the overlay again.
 */
public final class BlockCracks {

    /** The number of stages vanilla's destroy-crack animation has, {@code destroy_stage_0}..{@code _9}. */
    public static final int STAGES = 10;

    /**
     * A stage outside the animation's range, which the progress update treats as removing the
     * overlay.
     */
    private static final int NO_CRACK = -1;

    private BlockCracks() {
    }

    /** Shows (or advances) the crack overlay on {@code pos}; {@code stage} is clamped into {@code [0, STAGES)}. */
    public static void show(ServerLevel world, BlockPos pos, int stage) {
        // Clamping means stage 12 shows as 9 and -3 shows as 0, so show can never clear the
        // overlay by accident.
        world.m_6801_(breakerIdOf(pos), pos, Math.max(0, Math.min(STAGES - 1, stage)));
    }

    /** Removes the crack overlay that {@link #show} put on {@code pos}. */
    public static void clear(ServerLevel world, BlockPos pos) {
        world.m_6801_(breakerIdOf(pos), pos, NO_CRACK);
    }

    /**
     * A breaker id for the overlay, derived from the position. It is <b>stable for a block</b> so
     * consecutive {@link #show} calls keep advancing one crack instead of stacking several, and it is
     * always <b>negative</b>, so it cannot match a real entity id.
     */
    private static int breakerIdOf(BlockPos pos) {
        // "-1 -" maps the masked, non-negative bits to a strictly negative int.
        return -1 - (Long.hashCode(pos.m_121878_()) & 0x7FFFFFFF);
    }
}
