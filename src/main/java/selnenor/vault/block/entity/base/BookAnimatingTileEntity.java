/*
 * Runs the floating-book animation once per tick, storing the last open and rotation values so
 * renderers can blend them. The nearest player within three blocks of the block centre sets a
 * target angle, opens the book and triggers page flips. With no player, the target drifts and the
 * book closes. Angles are wrapped into [-π, π) and the book turns 40% of the shortest way toward
 * its target each tick.
 */
package selnenor.vault.block.entity.base;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A station with a floating book, like an enchanting table's: the book opens and turns toward the
 * nearest player within three blocks and flips its pages at random while open. Renderers read the
 * current and previous values and blend them by the partial tick.
 */
public abstract class BookAnimatingTileEntity extends BlockEntity {
    /**
     * One generator is shared by every station.
     */
    private static final Random RANDOM = new Random();
    private static final float TWO_PI = (float) (Math.PI * 2.0D);

    public int time;
    public float flip;
    public float oFlip;
    public float flipT;
    public float flipA;
    public float open;
    public float oOpen;
    public float rot;
    public float oRot;
    public float tRot;

    protected BookAnimatingTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static void bookAnimationTick(Level level, BlockPos pos, BlockState state, BookAnimatingTileEntity tile) {
        tile.oOpen = tile.open;
        tile.oRot = tile.rot;
        Player player = level.m_45924_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 3.0D, false);
        if (player != null) {
            double dx = player.m_20185_() - (pos.m_123341_() + 0.5D);
            double dz = player.m_20189_() - (pos.m_123343_() + 0.5D);
            // atan2(dz, dx) gives the player's bearing in radians around the block centre.
            tile.tRot = (float) Math.atan2(dz, dx);
            tile.open += 0.1F;
            // While the book is under half open, flipT changes every tick; after that there is a 1
            // in 40 chance per tick. The do-while repeats until the random step, which ranges from
            // -3 to 3, is nonzero.
            if (tile.open < 0.5F || RANDOM.nextInt(40) == 0) {
                float previous = tile.flipT;
                do {
                    tile.flipT += RANDOM.nextInt(4) - RANDOM.nextInt(4);
                } while (previous == tile.flipT);
            }
        } else {
            // With no player, the target spins 0.02 rad per tick and the book closes by 0.1 per
            // tick.
            tile.tRot += 0.02F;
            tile.open -= 0.1F;
        }

        while (tile.rot >= (float) Math.PI) {
            tile.rot -= TWO_PI;
        }
        while (tile.rot < -(float) Math.PI) {
            tile.rot += TWO_PI;
        }
        while (tile.tRot >= (float) Math.PI) {
            tile.tRot -= TWO_PI;
        }
        while (tile.tRot < -(float) Math.PI) {
            tile.tRot += TWO_PI;
        }
        // Shortest signed turn. For example, rot 3.0 and tRot -3.0 give -6.0, which wraps to about
        // 0.283, so the book turns 0.113 through π instead of almost a full circle.
        float turn = tile.tRot - tile.rot;
        while (turn >= (float) Math.PI) {
            turn -= TWO_PI;
        }
        while (turn < -(float) Math.PI) {
            turn += TWO_PI;
        }
        tile.rot += turn * 0.4F;
        // The clamp after the ±0.1 step keeps open in 0 to 1; a full open takes ten ticks.
        tile.open = Mth.m_14036_(tile.open, 0.0F, 1.0F);
        tile.time++;
        tile.oFlip = tile.flip;
        // The page step is 40% of the gap to flipT, capped at ±0.2. flipA moves 90% of the way
        // toward that step each tick and acts as a smoothed velocity added to flip.
        float flipStep = Mth.m_14036_((tile.flipT - tile.flip) * 0.4F, -0.2F, 0.2F);
        tile.flipA += (flipStep - tile.flipA) * 0.9F;
        tile.flip += tile.flipA;
    }
}
