/*
 * Asks the server to buy an etching offer: the client sends a container id, a revision and an
 * offer index, and the server passes these with the sender to GreedTraderShop.buyEtching.
 */
package selnenor.vault.network.message;

import selnenor.vault.greed.trader.GreedTraderShop;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server request to buy an etching offer, identified by container id, revision and offer index. */
public record ServerboundEtchingBuyMessage(int containerId, int revision, int offerIndex) {

    /**
     * The three ints are written and read in the same order, container id, revision, offer index,
     * so encode and decode must change together.
     */
    public static void encode(ServerboundEtchingBuyMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.revision);
        buffer.m_130130_(message.offerIndex);
    }

    public static ServerboundEtchingBuyMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundEtchingBuyMessage(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(ServerboundEtchingBuyMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Apart from a missing sender, this handler checks nothing; any matching of container,
            // revision or offer index is left to buyEtching.
            GreedTraderShop.buyEtching(player, message.containerId, message.revision, message.offerIndex);
        });
        context.setPacketHandled(true);
    }
}
