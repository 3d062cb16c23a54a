// Stand-in for Minecraft 1.18.2: net.minecraft.WorldVersion (only what the mod uses).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    /** getDataVersion */
    DataVersion m_183476_();

    int getWorldVersion();

    String getName();
}
