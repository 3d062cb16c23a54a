// Stand-in for Minecraft 1.18.2: net.minecraft.network.PacketListener (only what the mod uses).
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public interface PacketListener {
    /** onDisconnect */
    void m_7026_(Component reason);

    /** getConnection */
    Connection m_6198_();
}
