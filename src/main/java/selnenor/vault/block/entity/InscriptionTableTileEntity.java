/*
 * Extends the forge recipe tile with six legacy input slots and adds a crystal workbench workspace
 * beside them. The superclass inventory is what takeLegacyInventories gives out, together with the
 * inscriptions tab. Both ways of saving, the block save and the item contents, run the superclass
 * first and then the workspace on the same tag, and loading and clearing follow the same order.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.CrystalWorkbenchMenus;
import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.VaultForgeContainer;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The retired inscription table: inscriptions are crafted on the crystal workbench now, so it opens
 * the workbench on its Inscriptions tab and hands its old inputs over to the stash, as the catalyst
 * infusion table does.
 */
public class InscriptionTableTileEntity extends ForgeRecipeTileEntity implements CrystalWorkbenchWorkspace.Holder, CrystalWorkbenchMenus.LegacyHandover {
    private static final int LEGACY_INPUT_SLOTS = 6;

    private final CrystalWorkbenchWorkspace workspace = new CrystalWorkbenchWorkspace();

    public InscriptionTableTileEntity(BlockPos pos, BlockState state) {
        // The slot count and both recipe types go to ForgeRecipeTileEntity, which owns the legacy
        // inventory.
        super(ModBlocks.INSCRIPTION_TABLE_TILE_ENTITY, pos, state, LEGACY_INPUT_SLOTS, ForgeRecipeType.INSCRIPTION, ForgeRecipeType.CATALYST);
        // Any workspace change marks the tile changed so that the workspace gets saved.
        this.workspace.m_19164_(container -> this.m_6596_());
    }

    @Override
    protected AbstractContainerMenu createMenu(int windowId, Inventory playerInventory) {
        // The menu built here is a VaultForgeContainer on its GEAR tab, whatever recipe types the
        // tile was given.
        return new VaultForgeContainer(windowId, this.f_58857_, this.f_58858_, playerInventory, VaultForgeContainer.Tab.GEAR, false);
    }

    @Override
    public CrystalWorkbenchWorkspace getCrystalWorkbenchWorkspace() {
        return this.workspace;
    }

    @Override
    public List<OverSizedInventory> takeLegacyInventories() {
        // Hands over the superclass's inventory, the one sized by LEGACY_INPUT_SLOTS.
        return List.of(this.getInventory());
    }

    @Override
    public CrystalWorkbenchTab legacyTab() {
        return CrystalWorkbenchTab.INSCRIPTIONS;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The workspace shares the root tag with the superclass data, so their keys must not
        // clash.
        this.workspace.load(tag);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        this.workspace.save(tag);
    }

    @Override
    public void storeInventoryContents(CompoundTag tag) {
        super.storeInventoryContents(tag);
        this.workspace.save(tag);
    }

    @Override
    public void loadInventoryContents(CompoundTag tag) {
        super.loadInventoryContents(tag);
        this.workspace.load(tag);
    }

    @Override
    public void clearInventoryContents() {
        super.clearInventoryContents();
        // Clearing both parts keeps this in step with what storeInventoryContents wrote.
        this.workspace.m_6211_();
    }
}
