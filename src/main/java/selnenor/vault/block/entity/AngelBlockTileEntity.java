package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The angel block's tile. Flight itself is granted by AngelFlight from the block's tracked
 * positions; the tile only sends up its glimmer on the client.
 */
public class AngelBlockTileEntity extends BlockEntity {
    public AngelBlockTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ANGEL_BLOCK_TILE_ENTITY, pos, state);
    }

    /**
     * A block that arrives with a loaded chunk (after a restart, say) or is set without a placer is tracked as well,
     * not only one a player places; tracking the same position twice counts it once.
     */
    @Override
    public void onLoad() {
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            ModBlocks.ANGEL_BLOCK.track(this.f_58857_.m_46472_(), this.f_58858_);
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AngelBlockTileEntity tile) {
        if (level.f_46441_.nextInt(4) != 0) {
            return;
        }
        double x = pos.m_123341_() + 0.5D + (level.f_46441_.nextDouble() - 0.5D) * 0.5D;
        double y = pos.m_123342_() + 0.5D + (level.f_46441_.nextDouble() - 0.5D) * 0.5D;
        double z = pos.m_123343_() + 0.5D + (level.f_46441_.nextDouble() - 0.5D) * 0.5D;
        level.m_7106_(ParticleTypes.f_123810_, x, y, z, 0.0D, 0.02D, 0.0D);
    }
}
