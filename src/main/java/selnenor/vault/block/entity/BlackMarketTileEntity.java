package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The black market stall. Trades live in each player's black market data; the stall itself only
 * gives off a wisp of smoke now and then (client side).
 */
public class BlackMarketTileEntity extends BlockEntity {
    public BlackMarketTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.BLACK_MARKET_TILE_ENTITY, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BlackMarketTileEntity tile) {
        if (!level.m_5776_() || level.f_46441_.nextInt(20) != 0) {
            return;
        }
        level.m_7106_(ParticleTypes.f_123762_, pos.m_123341_() + 0.5D + (level.f_46441_.nextDouble() - 0.5D) * 0.6D,
                pos.m_123342_() + 0.7D, pos.m_123343_() + 0.5D + (level.f_46441_.nextDouble() - 0.5D) * 0.6D, 0.0D, 0.02D, 0.0D);
    }
}
