/*
 * Block entity for the relic crafting table. It adds no logic of its own beyond the constructor
 * arguments and menu creation, and leaves recipe handling to ForgeRecipeTileEntity.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.RelicCraftingTableContainer;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

public class RelicCraftingTableTileEntity extends ForgeRecipeTileEntity implements MenuProvider {

    public RelicCraftingTableTileEntity(BlockPos pWorldPosition, BlockState pBlockState) {
        // The count 3 and both recipe types, companion relics and companion trails, go to
        // ForgeRecipeTileEntity, which decides how they are used. This lets one table serve both
        // recipe groups.
        super(ModBlocks.RELIC_CRAFTING_TABLE_TILE_ENTITY, pWorldPosition, pBlockState, 3, ForgeRecipeType.COMPANION_RELICS, ForgeRecipeType.COMPANION_TRAILS);
    }

    @Override
    protected AbstractContainerMenu createMenu(int windowId, Inventory playerInventory) {
        // Builds a new container on every call from the window id, the player's inventory and two
        // values read from this entity.
        return new RelicCraftingTableContainer(windowId, this.m_58904_(), this.m_58899_(), playerInventory);
    }
}
