// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.inventory.MenuAccess (only what the mod uses).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T m_6262_();
}
