// Stand-in for Minecraft 1.18.2: net.minecraft.world.MenuProvider (only what the mod uses).
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import javax.annotation.Nullable;

public interface MenuProvider {
    /** getDisplayName */
    Component m_5446_();

    /** createMenu */
    @Nullable
    AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player);
}
