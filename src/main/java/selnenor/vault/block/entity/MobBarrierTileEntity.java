package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The mob barrier's tile; it exists so MobBarrierRenderer can draw the barrier's surface.
 * Passability is decided by the MobBarrier block.
 */
public class MobBarrierTileEntity extends BlockEntity {
    public MobBarrierTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.MOB_BARRIER_ENTITY, pos, state);
    }
}
