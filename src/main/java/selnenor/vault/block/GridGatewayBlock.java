/*
 * Creates an unbreakable grid gateway tile and ticks it on both client and server through
 * GridGatewayTileEntity::tick. The block has no state properties and no behaviour of its own.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.GridGatewayTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;

/**
 * The grid gateway, a doorway block marked by its tile.
 */
public class GridGatewayBlock extends Block implements EntityBlock {
    public GridGatewayBlock() {
        // Hardness -1 blocks mining and resistance 3600000 blocks explosions; occlusion is off.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.GRID_GATEWAY_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No side check, so the method reference runs on both sides.
        return BlockHelper.getTicker(type, ModBlocks.GRID_GATEWAY_TILE_ENTITY, GridGatewayTileEntity::tick);
    }
}
