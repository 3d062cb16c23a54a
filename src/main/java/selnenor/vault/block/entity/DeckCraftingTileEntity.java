/*
 * A forge-recipe block entity that builds its base with a fixed count of six input slots and opens
 * a CardForgeMenu tied to this block's position.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.container.CardForgeMenu;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

public class DeckCraftingTileEntity extends ForgeRecipeTileEntity implements MenuProvider {

    /**
     * Passed unchanged to the ForgeRecipeTileEntity constructor as the number of input slots.
     */
    private static final int LEGACY_INPUT_SLOTS = 6;

    public DeckCraftingTileEntity(BlockPos pWorldPosition, BlockState pBlockState) {
        super(ModBlocks.DECK_CRAFTING_TILE_ENTITY, pWorldPosition, pBlockState, LEGACY_INPUT_SLOTS);
    }

    @Override
    protected AbstractContainerMenu createMenu(int windowId, Inventory playerInventory) {
        // The menu gets the window id, the player's inventory and this block's m_58899_ position,
        // not a reference to this object.
        return new CardForgeMenu(windowId, playerInventory, this.m_58899_());
    }
}
