/*
 * Retired item that converts itself into Greed Coins while sitting in a server player's inventory.
 * Each inventory update checks the side, the holder and config readiness, then passes the stack to
 * GreedCoinItem.swapForCoins with a price from the greed trader's house config.
 */
package selnenor.vault.item;

import selnenor.vault.greed.house.HousePrices;
import selnenor.vault.init.ModConfigs;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public class RetiredGreedySparkItem extends BasicItem {

    public RetiredGreedySparkItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41497_(Rarity.EPIC));
        this.withTooltip(new TextComponent("Retired: Mr Greedy takes coins now.").m_130940_(ChatFormatting.GRAY),
                new TextComponent("Turns into Greed Coins in your inventory.").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Runs the parent update first, then only on the server with a ServerPlayer holder does the
     * conversion.
     */
    @Override
    public void m_6883_(ItemStack stack, Level world, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, world, entity, slot, selected);
        if (world.m_5776_()) {
            return;
        }
        if (!(entity instanceof ServerPlayer)) {
            return;
        }
        // Skipped until configs are loaded, since the price below reads ModConfigs.GREED_TRADER;
        // an empty stack has nothing to swap.
        if (!ModConfigs.isInitialized() || stack.m_41619_()) {
            return;
        }
        ServerPlayer sPlayer = (ServerPlayer) entity;
        GreedCoinItem.swapForCoins(sPlayer, stack, HousePrices.plainSpark(ModConfigs.GREED_TRADER.getHouse(), 0.0F), "your Greedy Sparks");
    }
}
