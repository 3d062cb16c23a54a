package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.container.GreedTraderContainer;
import selnenor.vault.world.data.PlayerGreedTraderData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries the coin count, and from the trader data's sync also the player's shop: the offers, the indices sold out
 * of them, the greed reputation and the reset and quest re-roll costs. Offers are null when only the coins are
 * sent. Unlike the menu messages, it has no container id, so it applies whatever screen is open.
 */
public record ClientboundGreedTraderSyncMessage(@Nullable List<PlayerGreedTraderData.TradeOffer> offers, Set<Integer> soldOut,
                                                int reputation, int resetCost, int questRerollCost, int greedCoinCount) {

    public ClientboundGreedTraderSyncMessage(int greedCoinCount) {
        this(null, Set.of(), 0, 0, 0, greedCoinCount);
    }

    public static void encode(ClientboundGreedTraderSyncMessage message, FriendlyByteBuf buffer) {
        // Written as a variable-length int, and paired with the matching read in decode.
        buffer.m_130130_(message.greedCoinCount);
        // The shop fields follow only when the flag is set, in the order decode reads them.
        buffer.writeBoolean(message.offers != null);
        if (message.offers != null) {
            buffer.m_178352_(message.offers, (buf, offer) -> {
                buf.m_130055_(offer.stack());
                buf.writeInt(offer.coinCost());
            });
            buffer.m_178352_(message.soldOut, FriendlyByteBuf::m_130130_);
            buffer.m_130130_(message.reputation);
            buffer.m_130130_(message.resetCost);
            buffer.m_130130_(message.questRerollCost);
        }
    }

    public static ClientboundGreedTraderSyncMessage decode(FriendlyByteBuf buffer) {
        int greedCoinCount = buffer.m_130242_();
        if (!buffer.readBoolean()) {
            return new ClientboundGreedTraderSyncMessage(greedCoinCount);
        }
        List<PlayerGreedTraderData.TradeOffer> offers = buffer.m_178366_(buf -> new PlayerGreedTraderData.TradeOffer(buf.m_130267_(), buf.readInt()));
        Set<Integer> soldOut = buffer.m_178371_(HashSet::new, FriendlyByteBuf::m_130242_);
        return new ClientboundGreedTraderSyncMessage(offers, soldOut, buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), greedCoinCount);
    }

    public static void handle(ClientboundGreedTraderSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ClientGreedTreeData.setGreedCoinCount(message.greedCoinCount);
            if (message.offers != null) {
                handleShop(message);
            }
        });
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleShop(ClientboundGreedTraderSyncMessage message) {
        ClientGreedTreeData.getTree().setGreedReputation(message.reputation);
        // Without an open trader menu only the reputation is kept.
        if (Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.f_36096_ instanceof GreedTraderContainer container) {
            container.updateShop(message.offers, message.soldOut, message.resetCost, message.questRerollCost);
        }
    }
}
