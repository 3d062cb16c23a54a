// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.SlotAccess (only what the mod uses).
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack m_142196_();

    boolean m_142104_(ItemStack stack);
}
