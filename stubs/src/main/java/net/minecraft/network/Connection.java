// Stand-in for Minecraft 1.18.2: net.minecraft.network.Connection (only what the mod uses): the link to one remote side; nothing is connected here, so sent
// packets are dropped.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    private PacketListener packetListener;
    private boolean connected = true;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** isMemoryConnection: only a link to an integrated server is in memory, and the host runs a dedicated one. */
    public boolean m_129531_() {
        return false;
    }

}
