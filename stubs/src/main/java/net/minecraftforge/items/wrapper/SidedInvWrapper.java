// Stand-in for Forge 1.18.2: net.minecraftforge.items.wrapper.SidedInvWrapper (the slots of a WorldlyContainer
// reachable from one side).
package net.minecraftforge.items.wrapper;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Forge's SidedInvWrapper defines equals and hashCode from the wrapped container and the side, so
 * two wrappers of one container and side are equal there; this stub keeps Object identity.
 */
public class SidedInvWrapper implements IItemHandlerModifiable {
    protected final WorldlyContainer inv;
    @Nullable
    protected final Direction side;

    public SidedInvWrapper(WorldlyContainer inv, @Nullable Direction side) {
        this.inv = inv;
        this.side = side;
    }

    // One handler per side, each given out through its own LazyOptional.
    @SuppressWarnings("unchecked")
    public static LazyOptional<IItemHandlerModifiable>[] create(WorldlyContainer inv, Direction... sides) {
        LazyOptional<IItemHandlerModifiable>[] ret = new LazyOptional[sides.length];
        for (int x = 0; x < sides.length; x++) {
            final Direction side = sides[x];
            ret[x] = LazyOptional.of(() -> new SidedInvWrapper(inv, side));
        }
        return ret;
    }

    /**
     * Forge offers this lookup as a public static getSlot(WorldlyContainer, int, Direction) that
     * other code can call; in this stub it is private and per instance.
     */
    private int getSlot(int slot) {
        int[] slots = this.inv.m_7071_(this.side);
        return slot < slots.length ? slots[slot] : -1;
    }

    @Override
    public int getSlots() {
        return this.inv.m_7071_(this.side).length;
    }

    @Override
    @Nonnull
    public ItemStack getStackInSlot(int slot) {
        int i = this.getSlot(slot);
        return i == -1 ? ItemStack.f_41583_ : this.inv.m_8020_(i);
    }

    @Override
    @Nonnull
    public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        int invSlot = this.getSlot(slot);
        if (invSlot == -1) {
            return stack;
        }
        ItemStack stackInSlot = this.inv.m_8020_(invSlot);
        int room;
        if (!stackInSlot.m_41619_()) {
            if (stackInSlot.m_41613_() >= Math.min(stackInSlot.m_41741_(), this.getSlotLimit(slot))) {
                return stack;
            }
            if (!ItemHandlerHelper.canItemStacksStack(stack, stackInSlot)) {
                return stack;
            }
            if (!this.inv.m_7155_(invSlot, stack, this.side) || !this.inv.m_7013_(invSlot, stack)) {
                return stack;
            }
            room = Math.min(stack.m_41741_(), this.getSlotLimit(slot)) - stackInSlot.m_41613_();
            if (stack.m_41613_() <= room) {
                if (!simulate) {
                    ItemStack copy = stack.m_41777_();
                    copy.m_41769_(stackInSlot.m_41613_());
                    this.setInventorySlotContents(invSlot, copy);
                }
                return ItemStack.f_41583_;
            }
            stack = stack.m_41777_();
            if (!simulate) {
                ItemStack copy = stack.m_41620_(room);
                copy.m_41769_(stackInSlot.m_41613_());
                this.setInventorySlotContents(invSlot, copy);
            } else {
                stack.m_41774_(room);
            }
            return stack;
        }
        if (!this.inv.m_7155_(invSlot, stack, this.side) || !this.inv.m_7013_(invSlot, stack)) {
            return stack;
        }
        room = Math.min(stack.m_41741_(), this.getSlotLimit(slot));
        if (room < stack.m_41613_()) {
            stack = stack.m_41777_();
            if (!simulate) {
                this.setInventorySlotContents(invSlot, stack.m_41620_(room));
            } else {
                stack.m_41774_(room);
            }
            return stack;
        }
        if (!simulate) {
            this.setInventorySlotContents(invSlot, stack);
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void setStackInSlot(int slot, @Nonnull ItemStack stack) {
        int invSlot = this.getSlot(slot);
        if (invSlot != -1) {
            this.setInventorySlotContents(invSlot, stack);
        }
    }

    private void setInventorySlotContents(int slot, ItemStack stack) {
        this.inv.m_6596_();
        this.inv.m_6836_(slot, stack);
    }

    @Override
    @Nonnull
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) {
            return ItemStack.f_41583_;
        }
        int invSlot = this.getSlot(slot);
        if (invSlot == -1) {
            return ItemStack.f_41583_;
        }
        ItemStack stackInSlot = this.inv.m_8020_(invSlot);
        if (stackInSlot.m_41619_() || !this.inv.m_7157_(invSlot, stackInSlot, this.side)) {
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
        ItemStack ret = this.inv.m_7407_(invSlot, count);
        this.inv.m_6596_();
        return ret;
    }

    @Override
    public int getSlotLimit(int slot) {
        return this.inv.m_6893_();
    }

    @Override
    public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        int invSlot = this.getSlot(slot);
        return invSlot == -1 ? false : this.inv.m_7013_(invSlot, stack);
    }
}
