/*
 * Block entity with no fields or logic of its own; it only binds its position and state to
 * ModBlocks.MANA_BARRIER_ENTITY.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ManaBarrierTileEntity extends BlockEntity {

    public ManaBarrierTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.MANA_BARRIER_ENTITY, pos, state);
    }

}
