package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.ToolStationRecipeTileEntity;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The jewel application station: a tool station tile whose menu socket jewels into a tool.
 */
public class VaultJewelApplicationStationTileEntity extends ToolStationRecipeTileEntity {
    public VaultJewelApplicationStationTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.VAULT_JEWEL_APPLICATION_STATION_ENTITY, pos, state, ForgeRecipeType.JEWEL);
    }
}
