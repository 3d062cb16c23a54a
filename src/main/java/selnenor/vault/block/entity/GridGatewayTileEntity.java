package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The grid gateway's tile; it holds nothing of its own and marks the gateway for rendering.
 */
public class GridGatewayTileEntity extends BlockEntity {
    public GridGatewayTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.GRID_GATEWAY_TILE_ENTITY, pos, state);
    }
}
