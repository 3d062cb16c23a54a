/*
 * Syncs one player's downed state to clients: whether they are downed, bleed-out seconds remaining
 * and the maximum, the position where they went down, and their name. Encode writes these in a
 * fixed order, splitting the position into three doubles. Decode reads them back in the same order
 * to rebuild the message. Handle passes every field unchanged to DownedClientData on the client's
 * main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.DownedClientData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundDownedStateMessage {
    private final UUID playerUuid;
    private final boolean isDowned;
    /**
     * Measured in seconds as a float and sent alongside the maximum, for example 12.5 remaining
     * out of 30.
     */
    private final float bleedOutSecondsRemaining;
    private final float maxBleedOutSeconds;
    private final Vec3 downedPosition;
    private final String playerName;
    
    public ClientboundDownedStateMessage(UUID playerUuid, boolean isDowned, float bleedOutSecondsRemaining, 
                                       float maxBleedOutSeconds, Vec3 downedPosition, String playerName) {
        this.playerUuid = playerUuid;
        this.isDowned = isDowned;
        this.bleedOutSecondsRemaining = bleedOutSecondsRemaining;
        this.maxBleedOutSeconds = maxBleedOutSeconds;
        this.downedPosition = downedPosition;
        this.playerName = playerName;
    }
    
    public static void encode(ClientboundDownedStateMessage message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.playerUuid);
        buffer.writeBoolean(message.isDowned);
        buffer.writeFloat(message.bleedOutSecondsRemaining);
        buffer.writeFloat(message.maxBleedOutSeconds);
        // The position goes out as x, y, then z doubles. Decode's Vec3 constructor reads them back
        // in that same order, because Java evaluates arguments left to right.
        buffer.writeDouble(message.downedPosition.f_82479_);
        buffer.writeDouble(message.downedPosition.f_82480_);
        buffer.writeDouble(message.downedPosition.f_82481_);
        // The name is written last and read last, after the three coordinates.
        buffer.m_130070_(message.playerName);
    }
    
    public static ClientboundDownedStateMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundDownedStateMessage(
                buffer.m_130259_(),
                buffer.readBoolean(),
                buffer.readFloat(),
                buffer.readFloat(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.m_130277_()
        );
    }
    
    public static void handle(ClientboundDownedStateMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }
    
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundDownedStateMessage message) {
        DownedClientData.handleDownedStateUpdate(
                message.playerUuid,
                message.isDowned,
                message.bleedOutSecondsRemaining,
                message.maxBleedOutSeconds,
                message.downedPosition,
                message.playerName
        );
    }
}
