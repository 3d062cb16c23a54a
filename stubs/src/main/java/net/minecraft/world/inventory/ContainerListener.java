// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.ContainerListener (only what the mod uses).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerListener {
    void m_7934_(AbstractContainerMenu menu, int slot, ItemStack stack);

    void m_142153_(AbstractContainerMenu menu, int dataSlot, int value);
}
