/*
 * Reports a shop pedestal purchase with its level, player, bought item and cost stack to listeners
 * through a read-only Data. coinDefinition works out a coin definition from the cost stack, so
 * listeners need not look it up themselves.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.util.CoinDefinition;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShopPedestalPurchaseItemEvent extends Event<ShopPedestalPurchaseItemEvent, ShopPedestalPurchaseItemEvent.Data> {
    public ShopPedestalPurchaseItemEvent() {}
    protected ShopPedestalPurchaseItemEvent(ShopPedestalPurchaseItemEvent parent) { super(parent); }

    @Override
    public ShopPedestalPurchaseItemEvent createChild() { return new ShopPedestalPurchaseItemEvent(this); }

    public Data invoke(Level level, Player player, ItemStack item, ItemStack cost) {
        return this.invoke(new Data(level, player, item, cost));
    }

    public static class Data {
        private final Level level;
        private final Player player;
        private final ItemStack item;
        /**
         * Held as given, not copied, so changes a listener makes to this stack reach the caller's
         * stack.
         */
        private final ItemStack cost;

        public Data(Level level, Player player, ItemStack item, ItemStack cost) {
            this.level = level;
            this.player = player;
            this.item = item;
            this.cost = cost;
        }

        public Level getLevel() {
            return level;
        }

        public Player getPlayer() {
            return player;
        }

        public ItemStack getCost() {
            return cost;
        }

        public ItemStack getItem() {
            return item;
        }

        public Optional<CoinDefinition> coinDefinition() {
            // Recomputed on each call by handing a value taken from the cost stack to
            // CoinDefinition.getCoinDefinition; a null cost throws NullPointerException here.
            return CoinDefinition.getCoinDefinition(this.cost.m_41720_());
        }
    }
}
