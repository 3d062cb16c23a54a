package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientGreedTreeData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries only the coin count. Unlike the menu messages, it has no container id, so it applies
 * whatever screen is open.
 */
public record ClientboundGreedTraderSyncMessage(int greedCoinCount) {

    public static void encode(ClientboundGreedTraderSyncMessage message, FriendlyByteBuf buffer) {
        // Written as a variable-length int, and paired with the matching read in decode.
        buffer.m_130130_(message.greedCoinCount);
    }

    public static ClientboundGreedTraderSyncMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundGreedTraderSyncMessage(buffer.m_130242_());
    }

    public static void handle(ClientboundGreedTraderSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientGreedTreeData.setGreedCoinCount(message.greedCoinCount));
        context.setPacketHandled(true);
    }
}
