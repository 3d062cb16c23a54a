// Stand-in for Minecraft 1.18.2: net.minecraft.world.ContainerListener (only what the mod uses).
package net.minecraft.world;

public interface ContainerListener {
    /** containerChanged */
    void m_5757_(Container container);
}
