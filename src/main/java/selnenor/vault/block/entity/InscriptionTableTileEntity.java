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
 * The inscription table: crafts inscriptions and catalysts from forge recipes in the vault forge
 * menu.
 */
public class InscriptionTableTileEntity extends ForgeRecipeTileEntity {
    private static final int LEGACY_INPUT_SLOTS = 6;

    public InscriptionTableTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.INSCRIPTION_TABLE_TILE_ENTITY, pos, state, LEGACY_INPUT_SLOTS, ForgeRecipeType.INSCRIPTION, ForgeRecipeType.CATALYST);
    }

    @Override
    protected AbstractContainerMenu createMenu(int windowId, Inventory playerInventory) {
        return new VaultForgeContainer(windowId, this.f_58857_, this.f_58858_, playerInventory, VaultForgeContainer.Tab.GEAR, false);
    }
}
