/*
 * Item handler over an OverSizedInventory. Insertion merges a stack's count into a slot's
 * OverSizedItemStack, up to the inventory's slot limit. Extraction hands out no more than the
 * item's normal stack size. Reads, validity checks and direct sets go to the inventory's Container
 * methods.
 */
package selnenor.vault.container.oversized;

import javax.annotation.Nonnull;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Item handler view of an OverSizedInventory for pipes and hoppers. Slots take up to the
 * inventory's limit; extraction hands out at most one normal stack at a time.
 */
public class OverSizedInvWrapper implements IItemHandlerModifiable {
    private final OverSizedInventory inventory;

    public OverSizedInvWrapper(OverSizedInventory inventory) {
        this.inventory = inventory;
    }

    public OverSizedInventory getInv() {
        return this.inventory;
    }

    @Override
    public int getSlots() {
        return this.inventory.m_6643_();
    }

    @Override
    @Nonnull
    public ItemStack getStackInSlot(int slot) {
        return this.inventory.m_8020_(slot);
    }

    @Override
    @Nonnull
    public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
        // Empty or rejected stacks come back unchanged.
        if (stack.m_41619_() || !this.isItemValid(slot, stack)) {
            return stack;
        }
        OverSizedItemStack existing = this.inventory.getOverSizedStack(slot);
        // A slot that holds a different item takes nothing.
        if (!existing.isEmpty() && !ItemHandlerHelper.canItemStacksStack(existing.stack(), stack)) {
            return stack;
        }
        // The base inventory's limit is Integer.MAX_VALUE, so room is rarely the bound there.
        int room = this.getSlotLimit(slot) - existing.amount();
        if (room <= 0) {
            return stack;
        }
        // For example, room 10 and a stack of 64 moves 10 and returns 54.
        int moved = Math.min(room, stack.m_41613_());
        if (!simulate) {
            // An empty slot stores a one-item template of the stack together with the moved count.
            OverSizedItemStack added = existing.isEmpty()
                    ? new OverSizedItemStack(ItemHandlerHelper.copyStackWithSize(stack, 1), moved)
                    : existing.addCopy(moved);
            this.inventory.setOverSizedStack(slot, added);
        }
        return moved >= stack.m_41613_() ? ItemStack.f_41583_ : ItemHandlerHelper.copyStackWithSize(stack, stack.m_41613_() - moved);
    }

    @Override
    @Nonnull
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        OverSizedItemStack existing = this.inventory.getOverSizedStack(slot);
        if (existing.isEmpty() || amount <= 0) {
            return ItemStack.f_41583_;
        }
        // Capped by the request, the max stack size and the stored amount; for example, asking 100
        // of 500 stored returns 64.
        int taken = Math.min(Math.min(amount, existing.stack().m_41741_()), existing.amount());
        if (!simulate) {
            // Setting the stack also fires the inventory's change callback.
            this.inventory.setOverSizedStack(slot, existing.copyAmount(existing.amount() - taken));
        }
        return ItemHandlerHelper.copyStackWithSize(existing.stack(), taken);
    }

    @Override
    public int getSlotLimit(int slot) {
        return this.inventory.m_6893_();
    }

    @Override
    public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        return this.inventory.m_7013_(slot, stack);
    }

    @Override
    public void setStackInSlot(int slot, @Nonnull ItemStack stack) {
        this.inventory.m_6836_(slot, stack);
    }
}
