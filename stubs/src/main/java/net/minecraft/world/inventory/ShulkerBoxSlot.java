// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.ShulkerBoxSlot (only what the mod uses).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class ShulkerBoxSlot extends Slot {
    public ShulkerBoxSlot(Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return stack.m_41720_().canFitInsideContainerItems();
    }
}
