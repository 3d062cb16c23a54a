// Stand-in for Minecraft 1.18.2: net.minecraft.server.network.ServerGamePacketListenerImpl (only what the mod uses):
// the player's connection; no client is attached here, so packets go nowhere.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public ServerPlayer f_9743_;
    /** connection */
    public final net.minecraft.network.Connection f_9742_ = new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    /** getConnection */
    public net.minecraft.network.Connection m_6198_() {
        return this.f_9742_;
    }

    /** send */
    public void m_141995_(Packet<?> packet) {
    }

}
