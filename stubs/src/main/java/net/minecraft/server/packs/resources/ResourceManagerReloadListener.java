// Stand-in for Minecraft 1.18.2: net.minecraft.server.packs.resources.ResourceManagerReloadListener (only what the mod uses).
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /** onResourceManagerReload */
    void m_6213_(ResourceManager manager);
}
