/*
 * Client request for one companion's data; the server replies with an UpdateCompanionDataMessage
 * only when the sender owns that companion. Lookup uses the server-wide PlayerCompanionData, and
 * the reply goes only to the requesting player's connection.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PlayerCompanionData;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class RequestCompanionDataMessage {

    private final UUID companionId;

    public RequestCompanionDataMessage(UUID companionId) {
        this.companionId = companionId;
    }

    public static void encode(RequestCompanionDataMessage message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.companionId);
    }

    public static RequestCompanionDataMessage decode(FriendlyByteBuf buffer) {
        return new RequestCompanionDataMessage(buffer.m_130259_());
    }

    public static void handle(RequestCompanionDataMessage message, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }
            
            PlayerCompanionData data = PlayerCompanionData.get(player.m_20194_());
            // An unknown id or a companion owned by someone else produces no reply at all, so the
            // client receives nothing rather than an error.
            data.get(message.companionId).filter(compData -> player.m_142081_().equals(compData.getOwner())).ifPresent(compData ->
                ModNetwork.CHANNEL.sendTo(new UpdateCompanionDataMessage(Map.of(message.companionId, compData)), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT));
        });
        ctx.setPacketHandled(true);
    }


}
