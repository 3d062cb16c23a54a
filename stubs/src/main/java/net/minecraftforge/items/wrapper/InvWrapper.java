// Stand-in for Forge 1.18.2: net.minecraftforge.items.wrapper.InvWrapper (an IItemHandler over a vanilla Container).
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;

import javax.annotation.Nonnull;

/**
 * Forge's InvWrapper defines equals and hashCode by the wrapped container, so two wrappers of one
 * container are equal there; this stub keeps Object identity.
 */
public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    public Container getInv() {
        return this.inv;
    }

    @Override
    public int getSlots() {
        return this.inv.m_6643_();
    }

    @Override
    @Nonnull
    public ItemStack getStackInSlot(int slot) {
        return this.inv.m_8020_(slot);
    }

    @Override
    @Nonnull
    public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stackInSlot = this.inv.m_8020_(slot);
        int room;
        if (!stackInSlot.m_41619_()) {
            if (stackInSlot.m_41613_() >= Math.min(stackInSlot.m_41741_(), this.getSlotLimit(slot))) {
                return stack;
            }
            if (!ItemHandlerHelper.canItemStacksStack(stack, stackInSlot)) {
                return stack;
            }
            if (!this.inv.m_7013_(slot, stack)) {
                return stack;
            }
            room = Math.min(stack.m_41741_(), this.getSlotLimit(slot)) - stackInSlot.m_41613_();
            if (stack.m_41613_() <= room) {
                if (!simulate) {
                    ItemStack copy = stack.m_41777_();
                    copy.m_41769_(stackInSlot.m_41613_());
                    this.inv.m_6836_(slot, copy);
                    this.inv.m_6596_();
                }
                return ItemStack.f_41583_;
            }
            stack = stack.m_41777_();
            if (!simulate) {
                ItemStack copy = stack.m_41620_(room);
                copy.m_41769_(stackInSlot.m_41613_());
                this.inv.m_6836_(slot, copy);
                this.inv.m_6596_();
            } else {
                stack.m_41774_(room);
            }
            return stack;
        }
        if (!this.inv.m_7013_(slot, stack)) {
            return stack;
        }
        room = Math.min(stack.m_41741_(), this.getSlotLimit(slot));
        if (room < stack.m_41613_()) {
            stack = stack.m_41777_();
            if (!simulate) {
                this.inv.m_6836_(slot, stack.m_41620_(room));
                this.inv.m_6596_();
            } else {
                stack.m_41774_(room);
            }
            return stack;
        }
        if (!simulate) {
            this.inv.m_6836_(slot, stack);
            this.inv.m_6596_();
        }
        return ItemStack.f_41583_;
    }

    @Override
    @Nonnull
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) {
            return ItemStack.f_41583_;
        }
        ItemStack stackInSlot = this.inv.m_8020_(slot);
        if (stackInSlot.m_41619_()) {
            return ItemStack.f_41583_;
        }
        if (simulate) {
            if (stackInSlot.m_41613_() < amount) {
                return stackInSlot.m_41777_();
            }
            ItemStack copy = stackInSlot.m_41777_();
            copy.m_41764_(amount);
            return copy;
        }
        int count = Math.min(stackInSlot.m_41613_(), amount);
        ItemStack decrStackSize = this.inv.m_7407_(slot, count);
        this.inv.m_6596_();
        return decrStackSize;
    }

    @Override
    public void setStackInSlot(int slot, @Nonnull ItemStack stack) {
        this.inv.m_6836_(slot, stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return this.inv.m_6893_();
    }

    @Override
    public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        return this.inv.m_7013_(slot, stack);
    }
}
