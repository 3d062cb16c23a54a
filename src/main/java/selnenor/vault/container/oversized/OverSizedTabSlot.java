package selnenor.vault.container.oversized;

import selnenor.vault.container.slot.TabSlot;

import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * A tab slot over an oversized container: it holds as many items as the container allows,
 * regardless of the item's own stack size.
 */
public class OverSizedTabSlot extends TabSlot {
    private Predicate<ItemStack> filter = stack -> true;

    public OverSizedTabSlot(Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }

    /** Only stacks passing the filter may be placed here. Returns this for chaining. */
    public OverSizedTabSlot setFilter(Predicate<ItemStack> filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        // Like a slot over an item handler, it takes only what its container accepts in this slot.
        return this.filter.test(stack) && this.f_40218_.m_7013_(this.m_150661_(), stack) && super.m_5857_(stack);
    }

    @Override
    public int m_5866_(ItemStack stack) {
        return this.f_40218_ instanceof OverSizedInventory inventory ? inventory.getMaxCountInSlot(stack) : this.m_6641_();
    }

    /** Taking from the slot hands out at most one normal stack, so the carried stack stays valid. */
    @Override
    public ItemStack m_6201_(int amount) {
        ItemStack stored = this.m_7993_();
        int max = stored.m_41619_() ? amount : Math.min(amount, stored.m_41741_());
        return super.m_6201_(max);
    }
}
