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

    /**
     * The gateway's tint: a hue that cycles every ten seconds, each gateway offset by its
     * position so neighbours shimmer out of step. Only tint index 0 is coloured.
     */
    public int getTintColor(int tintIndex, GridGatewayTileEntity tile) {
        if (tintIndex != 0) {
            return 0xFFFFFF;
        }
        float offset = (Math.floorMod(tile.f_58858_.hashCode(), 1000)) / 1000.0F;
        float hue = (System.currentTimeMillis() % 10000L) / 10000.0F + offset;
        return java.awt.Color.HSBtoRGB(hue - (float) Math.floor(hue), 0.6F, 1.0F) & 0xFFFFFF;
    }
}
