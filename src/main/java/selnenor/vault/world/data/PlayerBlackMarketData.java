/*
 * Keeps one BlackMarket per player UUID, each a list of Trade offers written as a compound under
 * the UUID string. resetTrades rolls the offers, TRADE_COUNT draws from the soul shard config for
 * the player's vault level. openTradeContainer rolls offers when the list is empty and sends the
 * whole market as NBT along with the menu. trade checks the index and the sold flag, lets
 * BLACK_MARKET_TRADE listeners set the item and cost, takes the shards, then marks the offer sold
 * and hands over the item.
 */
package selnenor.vault.world.data;

import selnenor.vault.config.SoulShardConfig;
import selnenor.vault.container.BlackMarketContainer;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlackMarketTradeEvent;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CoinPouchItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.NetworkHooks;

/**
 * Each player's black market: a few soul shard trades rolled for their vault level from the soul
 * shard config. A trade can be bought once; resetting rolls a new set.
 */
public class PlayerBlackMarketData extends SavedData {
    protected static final String DATA_NAME = "the_vault_PlayerBlackMarket";
    /**
     * This is the number of draws per reset; a draw the config cannot fill adds nothing, so a
     * market can end up with fewer than three trades.
     */
    private static final int TRADE_COUNT = 3;
    /**
     * One generator is shared by every market, both for choosing trades and for their prices.
     */
    private static final Random RANDOM = new Random();
    private final Map<UUID, BlackMarket> playerMap = new HashMap<>();

    public Map<UUID, BlackMarket> getPlayerMap() {
        return this.playerMap;
    }

    public BlackMarket getBlackMarket(Player player) {
        return this.getBlackMarket(player.m_142081_());
    }

    public BlackMarket getBlackMarket(UUID playerId) {
        // An empty market is created on first lookup without flagging the store, so it is saved
        // only once something else flags it.
        return this.playerMap.computeIfAbsent(playerId, id -> new BlackMarket());
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.playerMap.forEach((playerId, market) -> tag.m_128365_(playerId.toString(), market.write()));
        return tag;
    }

    private static PlayerBlackMarketData load(CompoundTag tag) {
        PlayerBlackMarketData data = new PlayerBlackMarketData();
        for (String key : tag.m_128431_()) {
            BlackMarket market = new BlackMarket();
            market.read(tag.m_128469_(key));
            data.playerMap.put(UUID.fromString(key), market);
        }
        return data;
    }

    public static PlayerBlackMarketData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static PlayerBlackMarketData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PlayerBlackMarketData::load, PlayerBlackMarketData::new, DATA_NAME);
    }

    /** One rolled offer: the item and its shard price; sold once bought. */
    public static class Trade {
        private final ItemStack stack;
        private final int price;
        private boolean sold;

        public Trade(ItemStack stack, int price) {
            this.stack = stack;
            this.price = price;
        }

        public ItemStack getStack() {
            return this.stack;
        }

        public int getPrice() {
            return this.price;
        }

        public boolean isSold() {
            return this.sold;
        }
    }

    public static class BlackMarket {
        private final List<Trade> trades = new ArrayList<>();

        public List<Trade> getTrades() {
            return this.trades;
        }

        /** Rolls a fresh set of trades for the player's current vault level. */
        public void resetTrades(UUID playerId) {
            this.trades.clear();
            MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            // With no running server the level is 0 and the store is not flagged after rolling.
            int level = server == null ? 0 : PlayerVaultStatsData.get(server).getVaultStats(playerId).getVaultLevel();
            for (int i = 0; i < TRADE_COUNT; i++) {
                ModConfigs.SOUL_SHARD.getRandomTrade(level, RANDOM).ifPresent(trade -> this.trades.add(roll(trade)));
            }

            if (server != null) {
                PlayerBlackMarketData.get(server).m_77762_();
            }
        }

        private static Trade roll(SoulShardConfig.ShardTrade trade) {
            // The price is drawn once here and then stays with the offer.
            return new Trade(trade.getItem().m_41777_(), trade.getRandomPrice(RANDOM));
        }

        /** Opens the black market menu on the current offers, rolling them first when there are none. */
        public void openTradeContainer(ServerPlayer player) {
            // Only an empty list is rolled; a list whose trades are all sold stays until
            // resetTrades is called elsewhere.
            if (this.trades.isEmpty()) {
                this.resetTrades(player.m_142081_());
            }

            // The market's NBT travels with the open request for the client side, while the
            // server-side menu is built on this market itself.
            NetworkHooks.openGui(player, new SimpleMenuProvider((id, inventory, opener) -> new BlackMarketContainer(id, this),
                    new TextComponent("Black Market")), buffer -> buffer.m_130079_(this.write()));
        }

        /** Buys the trade at the index with soul shards; listeners of BLACK_MARKET_TRADE may change item and price. */
        public void trade(ServerPlayer player, int index) {
            // An index out of range or a trade already sold returns without effect, so a repeated
            // request cannot buy the same offer twice.
            if (index < 0 || index >= this.trades.size() || this.trades.get(index).sold) {
                return;
            }

            Trade trade = this.trades.get(index);
            // From here on the cost and the item come from the event result, not from the stored
            // offer.
            BlackMarketTradeEvent.Data event = CommonEvents.BLACK_MARKET_TRADE.invoke(trade.stack.m_41777_(), player, trade.price, false);
            // When the shards cannot be taken, the trade stays unsold and nothing is given.
            if (!CoinPouchItem.reduceSoulShards(player, event.getShardCost(), false)) {
                return;
            }

            // The trade is marked sold before the item is handed over; if the item does not fit
            // the inventory, it is dropped at the player instead.
            trade.sold = true;
            ItemStack bought = event.getStack().m_41777_();
            if (!player.m_150109_().m_36054_(bought)) {
                player.m_36176_(bought, false);
            }

            // The store is looked up again from the player's level because a BlackMarket holds no
            // reference to it.
            PlayerBlackMarketData.get(player.m_183503_()).m_77762_();
        }

        public CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            ListTag list = new ListTag();
            for (Trade trade : this.trades) {
                CompoundTag tradeTag = new CompoundTag();
                tradeTag.m_128365_("stack", trade.stack.m_41739_(new CompoundTag()));
                tradeTag.m_128405_("price", trade.price);
                tradeTag.m_128379_("sold", trade.sold);
                list.add(tradeTag);
            }
            tag.m_128365_("trades", list);
            return tag;
        }

        public void read(CompoundTag tag) {
            this.trades.clear();
            // 10 is the NBT compound type id, so only compound elements of the list are read.
            ListTag list = tag.m_128437_("trades", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tradeTag = list.m_128728_(i);
                Trade trade = new Trade(ItemStack.m_41712_(tradeTag.m_128469_("stack")), tradeTag.m_128451_("price"));
                // The sold flag is set after construction because the constructor always starts a
                // trade as unsold.
                trade.sold = tradeTag.m_128471_("sold");
                this.trades.add(trade);
            }
        }
    }
}
