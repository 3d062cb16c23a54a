/*
 * Item handler whose slots can hold far more than an item's usual stack size. Saving writes only
 * non-empty slots, each tagged with its index, plus the slot count. Loading rebuilds the slot list
 * from that count and drops entries whose index falls outside it. Insertion uses one fixed limit
 * for every slot, and getStackLimit returns the same value, so per-item stack sizes do not cap a
 * slot.
 */
package selnenor.vault.container.oversized;

import javax.annotation.Nonnull;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

public class OverSizedItemStackHandler extends ItemStackHandler {
    public OverSizedItemStackHandler(int size) { super(size); }

    @Override
    public CompoundTag serializeNBT() {
        ListTag items = new ListTag();

        for (int i = 0; i < this.stacks.size(); i++) {
            ItemStack stack = this.stacks.get(i);

            if (!stack.m_41619_()) {
                OverSizedItemStack ov = OverSizedItemStack.of(stack);
                CompoundTag ovTag = ov.serialize();
                ovTag.m_128405_("Slot", i);
                items.add(ovTag);
            }
        }

        CompoundTag nbt = new CompoundTag();
        // Size is stored because empty slots are not written; without it, loading could not
        // restore the list length.
        nbt.m_128405_("Size", this.stacks.size());
        nbt.m_128365_("Items", items);

        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        // Replaces the whole list, so slots missing from the tag end up empty; a tag without Size
        // keeps the current slot count.
        this.stacks = NonNullList.m_122780_(
                nbt.m_128441_("Size") ? nbt.m_128451_("Size") : this.stacks.size(),
                ItemStack.f_41583_
        );

        // 10 = compound tag type
        ListTag tagList = nbt.m_128437_("Items", 10);

        for (int i = 0; i < tagList.size(); i++) {
            CompoundTag itemTags = tagList.m_128728_(i);
            int slot = itemTags.m_128451_("Slot");

            // Entries with out-of-range Slot values are skipped rather than throwing.
            if (slot >= 0 && slot < this.stacks.size()) {
                OverSizedItemStack ov = OverSizedItemStack.deserialize(itemTags);
                this.stacks.set(slot, ov.overSizedStack());
            }
        }

        // Called once after every slot is set, not once per slot.
        onLoad();
    }

    @Nonnull
    @Override
    public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;

        validateSlotIndex(slot);

        ItemStack stackInSlot = this.stacks.get(slot);
        int slotLimit = this.getSlotLimit(slot);

        // Two cases: top up a matching stack already in the slot, or fill an empty slot up to the
        // limit.
        if (!stackInSlot.m_41619_()) {
            if (!ItemHandlerHelper.canItemStacksStack(stack, stackInSlot)) return stack;

            if (stackInSlot.m_41613_() >= slotLimit) return stack;

            // The earlier full-slot return keeps this positive, and the slot count plus storeable
            // never exceeds the limit, so the sum cannot overflow int. Example: with 100 items in
            // the slot and 64 offered, storeable is 64 and the remainder is empty.
            int storeable = Math.min(slotLimit - stackInSlot.m_41613_(), stack.m_41613_());

            ItemStack remainder = stack.m_41777_();
            remainder.m_41774_(storeable);

            // In simulate mode only the remainder is computed; the slot and its listeners are left
            // untouched.
            if (!simulate) {
                ItemStack copy = stackInSlot.m_41777_();
                copy.m_41769_(storeable);

                this.stacks.set(slot, copy);
                onContentsChanged(slot);
            }

            return remainder.m_41619_() ? ItemStack.f_41583_ : remainder;
        } else {
            if (!this.isItemValid(slot, stack)) return stack;

            int toInsert = Math.min(slotLimit, stack.m_41613_());

            ItemStack remainder = stack.m_41777_();
            remainder.m_41774_(toInsert);

            if (!simulate) {
                ItemStack copy = stack.m_41777_();
                copy.m_41764_(toInsert);

                this.stacks.set(slot, copy);
                onContentsChanged(slot);
            }

            return remainder.m_41619_() ? ItemStack.f_41583_ : remainder;
        }
    }

    @Override
    public int getSlotLimit(int slot) {
        // The same value for every slot, whatever the index or item.
        return 2147483582;
    }

    @Override
    protected int getStackLimit(int slot, @Nonnull ItemStack stack) {
        return getSlotLimit(slot);
    }
}
