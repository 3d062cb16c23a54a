// Stand-in for Minecraft 1.18.2: net.minecraft.network.protocol.game.ClientboundEntityEventPacket (only what the mod uses).
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundEntityEventPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte eventId;

    public ClientboundEntityEventPacket(Entity entity, byte eventId) {
        this.entityId = entity.m_142049_();
        this.eventId = eventId;
    }

    /** getEventId */
    public byte m_132102_() {
        return this.eventId;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(this.entityId);
        buf.writeByte(this.eventId);
    }

    /**
     * Handling does nothing in this stub, while the real packet passes itself to the listener's
     * entity-event handler.
     */
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
