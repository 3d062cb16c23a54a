package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.ToolStationRecipeTileEntity;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The jewel crafting table: a tool station tile that opens on the jewel crafting recipes.
 */
public class JewelCraftingTableTileEntity extends ToolStationRecipeTileEntity {
    public JewelCraftingTableTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.JEWEL_CRAFTING_TABLE_ENTITY, pos, state, ForgeRecipeType.JEWEL_CRAFTING);
    }
}
