/*
 * Block entity for the player customisation station; it keeps no state or behaviour and only binds
 * its registered type to a position and block state.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PlayerCustomisationStationTileEntity extends BlockEntity {
    /** The station stays usable while it is in place and the player within 8 blocks. */
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return selnenor.vault.container.oversized.OverSizedInventory.stillValidTile().test(this, player);
    }

    public PlayerCustomisationStationTileEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlocks.PLAYER_CUSTOMISATION_STATION_TILE_ENTITY, pPos, pBlockState);
    }
}
