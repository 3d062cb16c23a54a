// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.ContainerSynchronizer (only what the mod uses).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data);

    void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack);

    void m_142529_(AbstractContainerMenu menu, ItemStack carried);

    void m_142145_(AbstractContainerMenu menu, int dataSlot, int value);
}
