// Stand-in for Minecraft 1.18.2: net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket (only what the mod uses).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetSubtitleTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetSubtitleTextPacket(Component text) {
        this.text = text;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130083_(this.text);
    }

    /**
     * Empty here, while the real packet passes itself to the listener.
     */
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
