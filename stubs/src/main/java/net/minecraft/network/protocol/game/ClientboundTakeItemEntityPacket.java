// Stand-in for Minecraft 1.18.2: net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket (only what the mod uses).
package net.minecraft.network.protocol.game;


import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundTakeItemEntityPacket implements Packet<ClientGamePacketListener> {
    private final int itemId;
    private final int playerId;
    private final int amount;

    public ClientboundTakeItemEntityPacket(int itemId, int playerId, int amount) {
        this.itemId = itemId;
        this.playerId = playerId;
        this.amount = amount;
    }

    /** getItemId */
    public int m_133526_() {
        return this.itemId;
    }

    /** getPlayerId */
    public int m_133527_() {
        return this.playerId;
    }

    /** getAmount */
    public int m_133528_() {
        return this.amount;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(this.itemId);
        buf.m_130130_(this.playerId);
        buf.m_130130_(this.amount);
    }

    /**
     * Empty in this stub, while the real packet passes itself to the listener's take-item handler.
     */
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
