/*
 * Event raised with a traded item stack, the server player, a shard cost and a random flag. invoke
 * wraps the four values in Data and returns the parent Event's invoke result.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class BlackMarketTradeEvent extends Event<BlackMarketTradeEvent, BlackMarketTradeEvent.Data> {
    public BlackMarketTradeEvent() {
    }

    protected BlackMarketTradeEvent(BlackMarketTradeEvent parent) {
        super(parent);
    }

    @Override
    public BlackMarketTradeEvent createChild() {
        return new BlackMarketTradeEvent(this);
    }

    public Data invoke(ItemStack stack, ServerPlayer player, int shardCost, boolean isRandom) {
        return this.invoke(new Data(stack, player, shardCost, isRandom));
    }

    public static class Data {
        /**
         * stack and shardCost have setters, so listeners can change the item or the cost held in
         * Data. player and isRandom are final and stay as given.
         */
        @Getter
        @Setter
        private ItemStack stack;

        @Getter
        private final ServerPlayer player;

        @Getter
        @Setter
        private int shardCost;

        @Getter
        private final boolean isRandom;

        public Data(ItemStack stack, ServerPlayer player, int shardCost, boolean isRandom) {
            this.stack = stack;
            this.player = player;
            this.shardCost = shardCost;
            this.isRandom = isRandom;
        }
    }
}
