/*
 * Converts retired items into Greed Coins: swapForCoins empties the stack and prices it by count,
 * then payForRetired hands out the coins and sends a gold message naming what was swapped.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModItems;
import selnenor.vault.util.EntityHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Greed Coin currency, paid out by Mr Greedy for retired items.
 */
public class GreedCoinItem extends BasicItem {

    public GreedCoinItem(ResourceLocation id) {
        super(id);
    }

    /**
     * Empties {@code retired} and pays {@code coinsEach} coins for every item it held.
     */
    public static void swapForCoins(ServerPlayer player, ItemStack retired, int coinsEach, String retiredName) {
        // The price is count times rate, e.g. a stack of 3 at 5 coins each pays 15.
        int coins = retired.m_41613_() * coinsEach;
        // The stack is emptied before payment, even when the payout comes to zero or less; in that
        // case the items are removed and nothing is paid.
        retired.m_41764_(0);
        payForRetired(player, coins, retiredName);
    }

    /** Gives {@code coins} Greed Coins and tells the player; does nothing for zero or fewer. */
    public static void payForRetired(ServerPlayer player, int coins, String retiredName) {
        if (coins <= 0) return;

        // Gives coins single Greed Coin items to the player through EntityHelper.
        EntityHelper.giveItems(player, new ItemStack(ModItems.GREED_COIN), coins);
        player.m_5661_(new TextComponent("Mr Greedy swapped " + retiredName + " for "
                + coins + " Greed Coins.")
                .m_130940_(ChatFormatting.GOLD), true);
    }
}
