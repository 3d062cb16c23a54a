package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.data.WeightedList;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What the omega black market offers for soul shards: from each vault level on, a weighted pool of trades, each
 * an item and a price range in shards.
 */
public class OmegaSoulShardConfig extends Config {

    @Expose
    private LevelEntryList<Trades> trades;

    @Override
    public String getName() {
        return "omega_soul_shard";
    }

    @Override
    protected void reset() {
        this.trades = new LevelEntryList<>();
        Trades start = new Trades(0);
        start.shardTrades.add(new ShardTrade(new ItemStack(Items.f_42415_, 4), 50, 100), 10);
        start.shardTrades.add(new ShardTrade(new ItemStack(Items.f_42616_, 8), 40, 80), 10);
        start.shardTrades.add(new ShardTrade(new ItemStack(ModItems.VAULT_SCRAP, 16), 20, 40), 20);
        this.trades.add(start);
    }

    public List<Trades> getTrades() {
        return this.trades;
    }

    /** The trade pool for a player of this level. */
    public Optional<Trades> getTrades(int level) {
        return this.trades.getForLevel(level);
    }

    /** Picks one trade for a player of this level, if the level has a pool. */
    public Optional<ShardTrade> getRandomTrade(int level, Random random) {
        return this.getTrades(level).map(trades -> trades.getShardTrades().getRandom(random));
    }

    public static class Trades implements LevelEntryList.ILevelEntry {
        @Expose
        private int level;
        @Expose
        private WeightedList<ShardTrade> shardTrades = new WeightedList<>();

        public Trades(int level) {
            this.level = level;
        }

        @Override
        public int getLevel() {
            return this.level;
        }

        public WeightedList<ShardTrade> getShardTrades() {
            return this.shardTrades;
        }
    }

    public static class ShardTrade {
        @Expose
        private ItemEntry item;
        @Expose
        private int minPrice;
        @Expose
        private int maxPrice;

        public ShardTrade(ItemStack item, int minPrice, int maxPrice) {
            this.item = new ItemEntry(item);
            this.minPrice = minPrice;
            this.maxPrice = maxPrice;
        }

        public ItemStack getItem() {
            return this.item.createItemStack();
        }

        public int getMinPrice() {
            return this.minPrice;
        }

        public int getMaxPrice() {
            return this.maxPrice;
        }

        /** A price in shards between min and max. */
        public int getRandomPrice(Random random) {
            return this.maxPrice <= this.minPrice ? this.minPrice : this.minPrice + random.nextInt(this.maxPrice - this.minPrice + 1);
        }
    }
}
