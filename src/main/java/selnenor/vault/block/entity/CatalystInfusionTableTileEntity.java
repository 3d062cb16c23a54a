/*
 * Keeps a small legacy inventory that takes no new items and a crystal workbench workspace, and
 * saves both in the block entity and in the item tag when the block is broken. The item handler
 * capability exposes only the workspace, through a lazily built CrystalWorkbenchPipeInput, on
 * every side. The legacy inventory is given out through takeLegacyInventories along with the
 * catalysts tab, and tooltipContents reads the same keys back from an item tag to show both parts.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.CrystalWorkbenchMenus;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Holds an 8-slot oversized inventory together with a crystal workbench workspace. Pipes reach
 * only the workspace, and the inventory can be handed over as a legacy inventory.
 */
/**
 * The retired catalyst infusion table. Its legacy input and output slots only drain into the
 * crystal workbench (catalysts tab), and it shares the workbench's workspace so the workbench menu
 * opens on it. Both travel with the block item.
 */
public class CatalystInfusionTableTileEntity extends BlockEntity implements CrystalWorkbenchWorkspace.Holder, CrystalWorkbenchMenus.LegacyHandover, InventoryRetainerTileEntity {
    private static final String INVENTORY_KEY = "inventory";
    private static final int LEGACY_SLOTS = 3;

    /**
     * The insert filter returns false for every slot and stack, so these slots can only be
     * emptied; with LEGACY_SLOTS = 3 they are slots 0 to 2.
     */
    private final OverSizedInventory inventory = new OverSizedInventory.FilteredInsert(LEGACY_SLOTS, this, (slot, stack) -> false);
    private final CrystalWorkbenchWorkspace workspace = new CrystalWorkbenchWorkspace();
    /**
     * Built on first request and shared by all sides; getCapability hands out only this, so the
     * legacy slots stay out of reach of pipes.
     */
    private final LazyOptional<IItemHandler> pipeInput = LazyOptional.of(() -> new CrystalWorkbenchPipeInput(workspace));

    public CatalystInfusionTableTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.CATALYST_INFUSION_TABLE_TILE_ENTITY, pos, state);
        // Each workspace change marks this tile changed, so edits made through the workbench menu
        // get saved.
        this.workspace.m_19164_(container -> this.m_6596_());
    }

    public OverSizedInventory getInventory() {
        return this.inventory;
    }

    @Override
    public CrystalWorkbenchWorkspace getCrystalWorkbenchWorkspace() {
        return this.workspace;
    }

    @Override
    public List<OverSizedInventory> takeLegacyInventories() {
        return List.of(this.inventory);
    }

    @Override
    public CrystalWorkbenchTab legacyTab() {
        return CrystalWorkbenchTab.CATALYSTS;
    }

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        if (cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            return this.pipeInput.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating here lets neighbours drop their cached handler once the tile goes away.
        this.pipeInput.invalidate();
    }

    @Override
    public void m_142466_(@Nonnull CompoundTag compound) {
        super.m_142466_(compound);
        // Tag type 10 is a compound; a save without this key leaves the legacy inventory empty
        // instead of failing.
        if (compound.m_128425_(INVENTORY_KEY, 10)) {
            this.inventory.load(compound.m_128469_(INVENTORY_KEY));
        }
        // The workspace reads from the root tag beside the inventory key, so none of its own keys
        // may be named inventory.
        this.workspace.load(compound);
    }

    @Override
    protected void m_183515_(@Nonnull CompoundTag compound) {
        super.m_183515_(compound);
        compound.m_128365_(INVENTORY_KEY, this.inventory.save());
        this.workspace.save(compound);
    }

    @Override
    public void storeInventoryContents(CompoundTag tag) {
        // Uses the same key as the block save, so tooltipContents can read the item tag back with
        // OverSizedInventory.loadContents.
        this.inventory.save(INVENTORY_KEY, tag);
        this.workspace.save(tag);
    }

    @Override
    public void loadInventoryContents(CompoundTag tag) {
        this.inventory.load(INVENTORY_KEY, tag);
        this.workspace.load(tag);
    }

    @Override
    public void clearInventoryContents() {
        this.inventory.m_6211_();
        this.workspace.m_6211_();
    }

    public static InventoryRetainerTileEntity.ContentDisplayInfo tooltipContents(ItemStack stack, CompoundTag tag) {
        // Lists the stored legacy stacks found under INVENTORY_KEY, then lets the workspace add
        // its own tooltip entries from the same tag.
        return CrystalWorkbenchWorkspace.tooltipWith(
                InventoryRetainerTileEntity.displayContentsOverSized(5, stacks -> stacks.addAll(OverSizedInventory.loadContents(INVENTORY_KEY, tag))),
                tag);
    }
}
