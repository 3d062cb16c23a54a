/*
 * Sent with no payload to ask the server for one random omega soul shard trade. The server reads
 * the sender's vault level, asks ModConfigs.OMEGA_SOUL_SHARD for a trade fitting that level and
 * rolls a price in the trade's range. It then passes item, buyer and price through the
 * BLACK_MARKET_TRADE event. The shard cost and stack the event returns are what is charged and
 * given, and the stack is handed over only when CoinPouchItem.reduceSoulShards reports success.
 */
package selnenor.vault.network.message;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlackMarketTradeEvent;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CoinPouchItem;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * The sender buys a random omega soul shard trade for their vault level. The price is rolled in
 * the trade's range and paid in soul shards from the pouch and inventory; the item is given only
 * if the shards were taken.
 */
public class OmegaShardGlobalTradeMessage {
    /**
     * The message has no fields, so decode hands back this one shared instance instead of
     * allocating a new one.
     */
    public static final OmegaShardGlobalTradeMessage INSTANCE = new OmegaShardGlobalTradeMessage();

    /**
     * One generator serves both the trade pick and the price roll on every request.
     */
    private static final Random RANDOM = new Random();

    public static void encode(OmegaShardGlobalTradeMessage message, FriendlyByteBuf buffer) {
    }

    public static OmegaShardGlobalTradeMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(OmegaShardGlobalTradeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // The trade pool is keyed on this level, read from the world's saved player stats.
            int vaultLevel = PlayerVaultStatsData.get(sender.m_183503_()).getVaultStats(sender).getVaultLevel();
            // If no trade is available for the level, nothing is charged or given.
            ModConfigs.OMEGA_SOUL_SHARD.getRandomTrade(vaultLevel, RANDOM).ifPresent(trade -> {
                // From here on, the returned event data, not the raw trade, decides both the price
                // and the item.
                BlackMarketTradeEvent.Data event = CommonEvents.BLACK_MARKET_TRADE.invoke(trade.getItem(), sender, trade.getRandomPrice(RANDOM), true);
                if (CoinPouchItem.reduceSoulShards(sender, event.getShardCost(), false)) {
                    // A copy is given, so the stack held in the event data is never the one placed
                    // in the inventory.
                    ItemStack bought = event.getStack().m_41777_();
                    // If the inventory cannot take the item, it is dropped at the player instead
                    // of being lost.
                    if (!sender.m_150109_().m_36054_(bought)) {
                        sender.m_36176_(bought, false);
                    }
                }
            });
        });
        context.setPacketHandled(true);
    }
}
