/*
 * Block entity for the tool station, which hands the parent recipe class the registered tile
 * entity type and the jewel and tool forge recipe types.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.ToolStationRecipeTileEntity;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ToolStationTileEntity extends ToolStationRecipeTileEntity {

    public ToolStationTileEntity(BlockPos pWorldPosition, BlockState pBlockState) {
        // JEWEL and TOOL are passed in that order to the superclass constructor.
        super(ModBlocks.TOOL_STATION_TILE_ENTITY, pWorldPosition, pBlockState, ForgeRecipeType.JEWEL, ForgeRecipeType.TOOL);
    }
}
