package selnenor.vault.item.core;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;

import net.minecraft.world.item.ItemStack;

/**
 * Items whose stack data (rolled values, timers, series…) is set up once when the stack is made.
 */
public interface DataInitializationItem {
    static void doInitialize(ItemStack stack) {
        doInitialize(stack, JavaRandom.ofNanoTime());
    }

    static void doInitialize(ItemStack stack, RandomSource random) {
        // Empty stacks and other items are left as they are.
        if (!stack.m_41619_() && stack.m_41720_() instanceof DataInitializationItem item) {
            item.initialize(stack, random);
        }
    }

    void initialize(ItemStack stack, RandomSource random);
}
