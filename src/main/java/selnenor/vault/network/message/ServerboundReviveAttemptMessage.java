/*
 * Carries one target player UUID from the client. On the server, it passes the sender and that
 * UUID to DownedPlayerManager.handleReviveAttempt inside enqueueWork. Nothing is done when the
 * context has no sender.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.DownedPlayerManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundReviveAttemptMessage {
    private final UUID targetPlayerUuid;

    public ServerboundReviveAttemptMessage(UUID targetPlayerUuid) {
        this.targetPlayerUuid = targetPlayerUuid;
    }

    /**
     * Writes only the target UUID. decode reads it back with m_130259_, so these two methods must
     * change together.
     */
    public static void encode(ServerboundReviveAttemptMessage msg, FriendlyByteBuf buffer) {
        buffer.m_130077_(msg.targetPlayerUuid);
    }

    public static ServerboundReviveAttemptMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundReviveAttemptMessage(buffer.m_130259_());
    }

    public static void handle(ServerboundReviveAttemptMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }

            // The UUID is passed on exactly as received from the client.
            DownedPlayerManager.handleReviveAttempt(sender, msg.targetPlayerUuid);
        });
        // The packet is marked handled at once, before the queued work has run.
        ctx.setPacketHandled(true);
    }
}
