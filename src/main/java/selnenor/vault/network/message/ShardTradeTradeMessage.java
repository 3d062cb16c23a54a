package selnenor.vault.network.message;

import selnenor.vault.container.BlackMarketContainer;
import selnenor.vault.world.data.PlayerBlackMarketData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The sender buys one of the trades of their black market, by its index, paying its price in soul
 * shards.
 */
public class ShardTradeTradeMessage {
    private final int tradeIndex;

    public ShardTradeTradeMessage(int tradeIndex) {
        this.tradeIndex = tradeIndex;
    }

    public static void encode(ShardTradeTradeMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.tradeIndex);
    }

    public static ShardTradeTradeMessage decode(FriendlyByteBuf buffer) {
        return new ShardTradeTradeMessage(buffer.m_130242_());
    }

    public static void handle(ShardTradeTradeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            PlayerBlackMarketData.BlackMarket market = PlayerBlackMarketData.get(sender.m_183503_()).getBlackMarket(sender);
            market.trade(sender, message.tradeIndex);
            // The open market is shown again, with the offer sold.
            if (sender.f_36096_ instanceof BlackMarketContainer) {
                market.openTradeContainer(sender);
            }
        });
        context.setPacketHandled(true);
    }
}
