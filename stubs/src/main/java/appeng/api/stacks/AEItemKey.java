// Stand-in for Applied Energistics 2: appeng.api.stacks.AEItemKey (only what the mod uses).
package appeng.api.stacks;

import net.minecraft.world.item.ItemStack;

public final class AEItemKey extends AEKey {
    private final ItemStack stack;

    private AEItemKey(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack toStack() {
        return this.stack.m_41777_();
    }
}
