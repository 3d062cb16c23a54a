/*
 * Gives the shared forge base this block's entity type, six legacy input slots and the trinket,
 * gear and forged-foci recipe types. Its menu is the vault forge menu opened on the trinkets tab.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.VaultForgeContainer;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The trinket forge: forges trinkets, gear and foci in the vault forge menu, which it opens on the
 * trinkets tab.
 */
public class TrinketForgeTileEntity extends ForgeRecipeTileEntity {
    /**
     * Input slot count passed to the base constructor.
     */
    private static final int LEGACY_INPUT_SLOTS = 6;

    public TrinketForgeTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TRINKET_FORGE_TILE_ENTITY, pos, state, LEGACY_INPUT_SLOTS, ForgeRecipeType.TRINKET, ForgeRecipeType.GEAR, ForgeRecipeType.FORGED_FOCI);
    }

    @Override
    protected AbstractContainerMenu createMenu(int windowId, Inventory playerInventory) {
        return new VaultForgeContainer(windowId, this.f_58857_, this.f_58858_, playerInventory, VaultForgeContainer.Tab.TRINKETS, false);
    }
}
