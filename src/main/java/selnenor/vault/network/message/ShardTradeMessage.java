package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerBlackMarketData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to open the sender's black market, the soul shard trades offered to them.
 */
public class ShardTradeMessage {
    public static final ShardTradeMessage INSTANCE = new ShardTradeMessage();

    public static void encode(ShardTradeMessage message, FriendlyByteBuf buffer) {
    }

    public static ShardTradeMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(ShardTradeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            PlayerBlackMarketData.get(sender.m_183503_()).getBlackMarket(sender).openTradeContainer(sender);
        });
        context.setPacketHandled(true);
    }
}
