package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The lower half of a stabilizer. Polls are retired, so its tick only keeps the column's
 * portal particles going on the client.
 */
public class StabilizerTileEntity extends BlockEntity {
    public StabilizerTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.STABILIZER_TILE_ENTITY, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, StabilizerTileEntity tile) {
        if (!level.m_5776_() || level.f_46441_.nextInt(3) != 0) {
            return;
        }
        double x = pos.m_123341_() + 0.5D + (level.f_46441_.nextDouble() - 0.5D) * 0.6D;
        double y = pos.m_123342_() + 0.2D + level.f_46441_.nextDouble() * 1.6D;
        double z = pos.m_123343_() + 0.5D + (level.f_46441_.nextDouble() - 0.5D) * 0.6D;
        level.m_7106_(ParticleTypes.f_123760_, x, y, z, 0.0D, 0.0D, 0.0D);
    }
}
