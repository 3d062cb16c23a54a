// Stand-in for Minecraft 1.18.2: net.minecraft.network.protocol.game.ClientboundSetPassengersPacket (only what the mod uses).
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.m_142049_();
        this.passengers = vehicle.m_20197_().stream().mapToInt(Entity::m_142049_).toArray();
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(this.vehicle);
        buf.m_130089_(this.passengers);
    }

    /**
     * Handling is empty here, while the real packet passes itself to the listener.
     */
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
