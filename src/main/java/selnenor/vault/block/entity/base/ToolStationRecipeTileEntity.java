/*
 * Base block entity for a tool station that keeps the parent's six-slot inventory alongside its
 * own ToolStationWorkspace. Each persistence path (the two NBT overrides and the store/load
 * inventory-content methods) runs the parent's step first and then saves or loads the workspace in
 * the same tag. Clearing contents also clears both. The menu it opens is built around the
 * workspace and starts on the jewel-crafting tab.
 */
package selnenor.vault.block.entity.base;

import selnenor.vault.block.entity.LegacyStationContents;
import selnenor.vault.block.entity.ToolStationWorkspace;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.ToolStationContainer;
import selnenor.vault.container.ToolStationTab;

import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ToolStationRecipeTileEntity
        extends ForgeRecipeTileEntity
        implements LegacyStationContents, ToolStationWorkspace.Holder {
    private static final int LEGACY_INVENTORY_SIZE = 6;

    private final ToolStationWorkspace workspace = new ToolStationWorkspace();

    protected ToolStationRecipeTileEntity(
            BlockEntityType<?> type,
            BlockPos pos,
            BlockState state,
            ForgeRecipeType... supportedRecipeTypes
    ) {
        super(type, pos, state, LEGACY_INVENTORY_SIZE, supportedRecipeTypes);
        // Any workspace change reported through m_19164_ triggers m_6596_ on this entity, so
        // workspace edits are tied to the block entity itself.
        this.workspace.m_19164_(container -> this.m_6596_());
    }

    public static InventoryRetainerTileEntity.ContentDisplayInfo tooltipContents(ItemStack item, CompoundTag tag) {
        // The parent's inventory tooltip info is built first, then handed with the tag to the
        // workspace to extend.
        return ToolStationWorkspace.tooltipWith(ForgeRecipeTileEntity.addInventoryTooltip(item, tag), tag);
    }

    @Override
    public ToolStationWorkspace getToolStationWorkspace() {
        return this.workspace;
    }

    @Override
    protected AbstractContainerMenu createMenu(int windowId, Inventory playerInventory) {
        return new ToolStationContainer(
                windowId,
                playerInventory,
                this.m_58899_(),
                this.workspace,
                ToolStationTab.CRAFT_JEWELS,
                false
        );
    }

    @Override
    protected boolean canInsertRecipeInput(int slot, @Nonnull ItemStack input) {
        // Rejects every insertion into the inherited recipe slots, whatever the slot or item.
        return false;
    }

    @Override
    public List<ItemStack> takeLegacyContents() {
        // Legacy contents are handed over through the inherited takeAllContents.
        return this.takeAllContents();
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // The parent reads its data first, then the workspace reads from the same tag.
        this.workspace.load(nbt);
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        this.workspace.save(nbt);
    }

    @Override
    public void storeInventoryContents(CompoundTag nbt) {
        super.storeInventoryContents(nbt);
        this.workspace.save(nbt);
    }

    @Override
    public void loadInventoryContents(CompoundTag nbt) {
        super.loadInventoryContents(nbt);
        this.workspace.load(nbt);
    }

    @Override
    public void clearInventoryContents() {
        super.clearInventoryContents();
        // The workspace is cleared with m_6211_ after the parent's clear.
        this.workspace.m_6211_();
    }
}
