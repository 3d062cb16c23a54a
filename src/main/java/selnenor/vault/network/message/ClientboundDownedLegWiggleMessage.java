/*
 * Tells clients whether a player, identified by UUID, is wiggling their legs while downed. The
 * UUID goes first and the flag second, and decode reads them in that same order. Handle queues the
 * update onto the client's main thread, where DownedClientData records it for that player.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.DownedClientData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundDownedLegWiggleMessage {
    /**
     * The player this update is about, who need not be the local player.
     */
    private final UUID playerUuid;
    private final boolean wiggling;
    
    public ClientboundDownedLegWiggleMessage(UUID playerUuid, boolean wiggling) {
        this.playerUuid = playerUuid;
        this.wiggling = wiggling;
    }
    
    public static void encode(ClientboundDownedLegWiggleMessage message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.playerUuid);
        buffer.writeBoolean(message.wiggling);
    }
    
    public static ClientboundDownedLegWiggleMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundDownedLegWiggleMessage(
                buffer.m_130259_(),
                buffer.readBoolean()
        );
    }
    
    public static void handle(ClientboundDownedLegWiggleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }
    
    /**
     * Client-only, so DownedClientData is reached only on the physical client.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundDownedLegWiggleMessage message) {
        DownedClientData.handleLegWiggle(message.playerUuid, message.wiggling);
    }
}
