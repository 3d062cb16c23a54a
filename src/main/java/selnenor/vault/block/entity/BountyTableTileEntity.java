/*
 * Block entity for the bounty table that keeps a single oversized slot whose insert filter refuses
 * every stack, so it holds only contents loaded from saved data. The slot is saved and loaded at
 * the root of the block's tag. The inventory-retainer hooks store, restore and clear it under an
 * inventory key, and the tooltip helper reads that key back from an item's tag.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class BountyTableTileEntity extends BlockEntity implements InventoryRetainerTileEntity {
    private final OverSizedInventory legacyPearlSlot = new OverSizedInventory.FilteredInsert(1, this, (slot, stack) -> false);

    public BountyTableTileEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlocks.BOUNTY_TABLE_TILE_ENTITY, pPos, pBlockState);
    }

    public OverSizedInventory getLegacyPearlSlot() {
        return this.legacyPearlSlot;
    }

    public void m_142466_(@NotNull CompoundTag compound) {
        super.m_142466_(compound);
        // Reads from the root tag, not from the inventory key the retainer hooks use; the two
        // layouts are kept separate.
        this.legacyPearlSlot.load(compound);
    }

    protected void m_183515_(@NotNull CompoundTag compound) {
        super.m_183515_(compound);
        this.legacyPearlSlot.save(compound);
    }

    public static ContentDisplayInfo addInventoryTooltip(ItemStack stack, CompoundTag compound) {
        // Ignores the stack and lists the contents that storeInventoryContents wrote under the
        // inventory key of the given tag.
        return InventoryRetainerTileEntity.displayContentsOverSized(5, lists -> lists.addAll(OverSizedInventory.loadContents("inventory", compound)));
    }

    @Override
    public void storeInventoryContents(CompoundTag out) {
        this.legacyPearlSlot.save("inventory", out);
    }

    @Override
    public void loadInventoryContents(CompoundTag in) {
        this.legacyPearlSlot.load("inventory", in);
    }

    @Override
    public void clearInventoryContents() {
        this.legacyPearlSlot.m_6211_();
    }
}
