package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerBlackMarketData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to roll new trades for the sender's black market and shows the fresh trades.
 */
public class ServerboundResetBlackMarketTradesMessage {
    public static final ServerboundResetBlackMarketTradesMessage INSTANCE = new ServerboundResetBlackMarketTradesMessage();

    public static void encode(ServerboundResetBlackMarketTradesMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundResetBlackMarketTradesMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(ServerboundResetBlackMarketTradesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            PlayerBlackMarketData.get(sender.m_183503_()).getBlackMarket(sender).resetTrades(sender.m_142081_());
            PlayerBlackMarketData.get(sender.m_183503_()).getBlackMarket(sender).openTradeContainer(sender);
        });
        context.setPacketHandled(true);
    }
}
