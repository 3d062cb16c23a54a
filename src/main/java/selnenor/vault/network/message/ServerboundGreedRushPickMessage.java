/*
 * Sends the Greed tier a player picks for Greed Rush to the server. The server stores the pick
 * through the PlayerGreedTreeData of the sender's level.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** The player picks which Greed tier their Greed Rush targets. */
public record ServerboundGreedRushPickMessage(int greedTier) {

    /**
     * Entry point for callers: wraps the tier in a new message and passes it to
     * ModNetwork.sendToServer.
     */
    public static void select(int greedTier) {
        ModNetwork.sendToServer(new ServerboundGreedRushPickMessage(greedTier));
    }

    public static void encode(ServerboundGreedRushPickMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.greedTier());
    }

    public static ServerboundGreedRushPickMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundGreedRushPickMessage(buffer.m_130242_());
    }

    public static void handle(ServerboundGreedRushPickMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender != null) {
                // The tier is stored exactly as received, with no range check here, and
                // setGreedRushPick is given the sender along with it.
                PlayerGreedTreeData.get(sender.m_183503_()).setGreedRushPick(sender, message.greedTier());
            }
        });
        context.setPacketHandled(true);
    }
}
