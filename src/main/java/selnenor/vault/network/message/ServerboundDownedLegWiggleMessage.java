/*
 * Relays a downed player's leg-wiggle flag to the other players in the same level. The server
 * confirms with DownedPlayerManager that the sender is downed. It then forwards a
 * ClientboundDownedLegWiggleMessage carrying the sender's m_142081_ value and the flag.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.DownedPlayerManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundDownedLegWiggleMessage {
    private final boolean wiggling;

    public ServerboundDownedLegWiggleMessage(boolean wiggling) {
        this.wiggling = wiggling;
    }

    public static void encode(ServerboundDownedLegWiggleMessage message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.wiggling);
    }

    public static ServerboundDownedLegWiggleMessage decode(FriendlyByteBuf buffer) {
        boolean wiggling = buffer.readBoolean();
        return new ServerboundDownedLegWiggleMessage(wiggling);
    }

    public static void handle(ServerboundDownedLegWiggleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) return;
            // Messages from a sender who is not downed are dropped, so the flag spreads only while
            // the sender is downed.
            if (!DownedPlayerManager.isPlayerDowned(sender)) return;

            ServerLevel level = sender.m_183503_();
            // One message is built and reused for every recipient; the loop skips the sender by
            // comparing m_142081_ values.
            ClientboundDownedLegWiggleMessage clientMsg = new ClientboundDownedLegWiggleMessage(sender.m_142081_(), message.wiggling);
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_142081_().equals(sender.m_142081_())) continue;
                ModNetwork.sendTo(clientMsg, player);
            }
        });
        context.setPacketHandled(true);
    }
}
