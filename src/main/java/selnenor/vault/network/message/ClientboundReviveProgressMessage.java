/*
 * Updates the client on a revive in progress: who is downed, who is rescuing and how far along the
 * revive is. The two ids are written back to back, so encode and decode must keep the downed
 * player before the rescuer. Swapping them would still decode without error but would reverse the
 * roles. handle forwards the three values to the client downed-player data on the main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.DownedClientData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundReviveProgressMessage {

    private final UUID downedPlayerUuid;
    private final UUID rescuerUuid;
    /**
     * Sent as a raw float, and this class applies no range check to it.
     */
    private final float progress;

    public ClientboundReviveProgressMessage(UUID downedPlayerUuid, UUID rescuerUuid, float progress) {
        this.downedPlayerUuid = downedPlayerUuid;
        this.rescuerUuid = rescuerUuid;
        this.progress = progress;
    }

    public static void encode(ClientboundReviveProgressMessage message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.downedPlayerUuid);
        buffer.m_130077_(message.rescuerUuid);
        buffer.writeFloat(message.progress);
    }

    public static ClientboundReviveProgressMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundReviveProgressMessage(
                buffer.m_130259_(),
                buffer.m_130259_(),
                buffer.readFloat()
        );
    }

    public static void handle(ClientboundReviveProgressMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundReviveProgressMessage message) {
        DownedClientData.handleReviveProgress(
                message.downedPlayerUuid,
                message.rescuerUuid,
                message.progress
        );
    }
}
