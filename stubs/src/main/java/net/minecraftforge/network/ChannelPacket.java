// Stand-in for Forge 1.18.2: the vanilla packet carrying a SimpleChannel message (Forge's ICustomPacket); handling
// it delivers the message on the receiving side.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraftforge.network.simple.SimpleChannel;

public class ChannelPacket implements Packet<net.minecraft.network.PacketListener> {
    private final SimpleChannel channel;
    private final FriendlyByteBuf payload;
    private final NetworkDirection direction;

    public ChannelPacket(SimpleChannel channel, FriendlyByteBuf payload, NetworkDirection direction) {
        this.channel = channel;
        this.payload = payload;
        this.direction = direction;
    }

    public NetworkDirection getDirection() {
        return this.direction;
    }

    public FriendlyByteBuf getPayload() {
        return this.payload;
    }

    /**
     * A vanilla custom payload packet writes its channel name ahead of the data; this stub writes
     * only a copy of the payload bytes.
     */
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeBytes(this.payload.copy());
    }

    @Override
    public void m_5797_(net.minecraft.network.PacketListener listener) {
        NetworkEvent.Context context = new NetworkEvent.Context(null, this.direction,
                this.direction.getReceptionSide().isServer() ? NetworkRegistry.getLocalSender() : null);
        this.channel.receive(new FriendlyByteBuf(this.payload.copy()), context);
    }
}
