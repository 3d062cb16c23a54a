// Stand-in for Minecraft 1.18.2: net.minecraft.client.color.item.ItemColor (only what the mod uses).
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    /** getColor */
    int m_92671_(ItemStack stack, int tintIndex);
}
