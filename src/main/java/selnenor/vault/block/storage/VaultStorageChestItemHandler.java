/*
 * Wraps a storage chest inventory as an item handler that passes most calls to the oversized
 * wrapper. Reads and extraction depend on a supplier that is checked on every call. Chests whose
 * kind has EATS_WHAT_DOES_NOT_FIT get one extra slot that never holds anything. FLESH is the only
 * such kind. A stack inserted there is reported as taken, and so deleted, only when the inventory
 * wants more of it and has no room left.
 */
package selnenor.vault.block.storage;

import selnenor.vault.container.oversized.OverSizedInvWrapper;

import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public class VaultStorageChestItemHandler extends OverSizedInvWrapper {

    private final VaultStorageChestInventory inventory;
    private final BooleanSupplier extractionAllowed;
    /**
     * Fixed at construction from the chest's kind; getSlots and isOverflowSlot both depend on it.
     */
    private final boolean hasOverflowSlot;

    public VaultStorageChestItemHandler(VaultStorageChestInventory inventory, BooleanSupplier extractionAllowed) {
        super(inventory);
        this.inventory = inventory;
        this.extractionAllowed = extractionAllowed;
        this.hasOverflowSlot = inventory.getKind().has(VaultStorageChestKind.Trait.EATS_WHAT_DOES_NOT_FIT);
    }

    @Override
    public int getSlots() {
        return super.getSlots() + (this.hasOverflowSlot ? 1 : 0);
    }

    @Override
    @Nonnull
    public ItemStack getStackInSlot(int slot) {
        // While extraction is disallowed, every slot reads as ItemStack.f_41583_, so the contents
        // are hidden as well as locked.
        if (this.isOverflowSlot(slot) || !this.extractionAllowed.getAsBoolean()) {
            return ItemStack.f_41583_;
        }
        return super.getStackInSlot(slot);
    }

    @Override
    @Nonnull
    public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
        if (this.isOverflowSlot(slot)) {
            // Nothing is stored and simulate is not consulted, because the answer is the same
            // either way. A stack the main slots still have room for is handed back whole instead
            // of being destroyed.
            return this.eatsOverflow(stack) ? ItemStack.f_41583_ : stack;
        }
        return super.insertItem(slot, stack, simulate);
    }

    @Override
    @Nonnull
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (this.isOverflowSlot(slot) || !this.extractionAllowed.getAsBoolean()) {
            return ItemStack.f_41583_;
        }
        return super.extractItem(slot, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        return this.isOverflowSlot(slot) ? Integer.MAX_VALUE : super.getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        return this.isOverflowSlot(slot) ? this.eatsOverflow(stack) : super.isItemValid(slot, stack);
    }

    @Override
    public void setStackInSlot(int slot, @Nonnull ItemStack stack) {
        if (!this.isOverflowSlot(slot)) {
            super.setStackInSlot(slot, stack);
        }
    }

    public static boolean hasSlotFilterFor(IItemHandler handler, ItemStack stack) {
        return handler instanceof VaultStorageChestItemHandler chestHandler
                && chestHandler.inventory.hasSlotFilterFor(stack);
    }

    private boolean eatsOverflow(ItemStack stack) {
        return this.inventory.eatsMoreOf(stack) && !this.inventory.hasRoomFor(stack);
    }

    private boolean isOverflowSlot(int slot) {
        // Matches only the single extra index, the value inventory.m_6643_() returns; without the
        // trait no index matches.
        return this.hasOverflowSlot && slot == this.inventory.m_6643_();
    }
}
