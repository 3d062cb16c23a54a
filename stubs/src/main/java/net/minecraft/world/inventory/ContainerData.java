// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.ContainerData (only what the mod uses).
package net.minecraft.world.inventory;

public interface ContainerData {
    int m_6413_(int index);

    void m_8050_(int index, int value);

    int m_6499_();
}
