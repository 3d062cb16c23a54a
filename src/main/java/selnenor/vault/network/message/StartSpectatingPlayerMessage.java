/*
 * Sent by a client to ask the server to start spectating the player with the given UUID. The
 * handler passes the sender and the target straight to VaultSpectatorData.startSpectating on the
 * main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.VaultSpectatorData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class StartSpectatingPlayerMessage {

    private final UUID target;

    public StartSpectatingPlayerMessage(UUID target) {
        this.target = target;
    }

    public static void encode(StartSpectatingPlayerMessage msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.target);
    }

    public static StartSpectatingPlayerMessage decode(FriendlyByteBuf buf) {
        return new StartSpectatingPlayerMessage(buf.m_130259_());
    }

    public static void handle(StartSpectatingPlayerMessage msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // getSender is null when the message did not come from a connected player, and the
            // request is then ignored.
            if (player != null) {
                VaultSpectatorData.startSpectating(player, msg.target);
            }
        });
        ctx.setPacketHandled(true);
    }
}
