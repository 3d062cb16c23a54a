package selnenor.vault.container.oversized;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * An item with a count that may pass the item's own stack size. The stack is kept with its own
 * count ignored; amount is the real count.
 */
public record OverSizedItemStack(ItemStack stack, int amount) {
    public static final OverSizedItemStack EMPTY = new OverSizedItemStack(ItemStack.f_41583_, 0);

    public static OverSizedItemStack of(ItemStack stack) {
        if (stack.m_41619_()) {
            return EMPTY;
        }
        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        return new OverSizedItemStack(single, stack.m_41613_());
    }

    public boolean isEmpty() {
        return this.amount <= 0 || this.stack.m_41619_();
    }

    /** The stack with its count set to the full amount. */
    public ItemStack overSizedStack() {
        if (this.isEmpty()) {
            return ItemStack.f_41583_;
        }
        ItemStack copy = this.stack.m_41777_();
        copy.m_41764_(this.amount);
        return copy;
    }

    public OverSizedItemStack copyAmount(int amount) {
        return new OverSizedItemStack(this.stack, amount);
    }

    public OverSizedItemStack addCopy(int amount) {
        return this.copyAmount(this.amount + amount);
    }

    /** Splits the amount into stacks no larger than the item's stack size. */
    public List<ItemStack> splitByStackSize() {
        List<ItemStack> result = new ArrayList<>();
        if (this.isEmpty()) {
            return result;
        }
        int max = Math.max(1, this.stack.m_41741_());
        int left = this.amount;
        while (left > 0) {
            int part = Math.min(max, left);
            ItemStack split = this.stack.m_41777_();
            split.m_41764_(part);
            result.add(split);
            left -= part;
        }
        return result;
    }

    public CompoundTag serialize() {
        CompoundTag tag = new CompoundTag();
        ItemStack single = this.stack.m_41777_();
        if (!single.m_41619_()) {
            single.m_41764_(1);
        }
        tag.m_128365_("stack", single.m_41739_(new CompoundTag()));
        tag.m_128405_("amount", this.amount);
        return tag;
    }

    public static OverSizedItemStack deserialize(CompoundTag tag) {
        ItemStack stack = ItemStack.m_41712_(tag.m_128469_("stack"));
        int amount = tag.m_128451_("amount");
        if (stack.m_41619_() || amount <= 0) {
            return EMPTY;
        }
        return new OverSizedItemStack(stack, amount);
    }
}
