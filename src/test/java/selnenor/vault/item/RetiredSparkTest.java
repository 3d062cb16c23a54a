/*
 * Checks that two greedy sparks in the inventory are replaced on the next tick by Greed Coins
 * worth the plain spark price each. The price comes from HousePrices.plainSpark with the greed
 * trader's house config and 0.0F, and the coin total is summed over every inventory stack.
 */
package selnenor.vault.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.greed.house.HousePrices;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 11: a retired greedy spark carried by the player turns into Greed Coins on the player's ticks. */
class RetiredSparkTest {

    @Test
    void carriedSparksTurnIntoGreedCoins() {
        ServerPlayer player = TestHost.get().getPlayer();
        int each = HousePrices.plainSpark(ModConfigs.GREED_TRADER.getHouse(), 0.0F);
        // A zero price would let the 2 * each check pass with no coins at all.
        assertTrue(each > 0);
        ItemStack sparks = new ItemStack(ModItems.GREEDY_SPARK, 2);
        try {
            player.m_150109_().m_6836_(0, sparks);
            TestHost.get().tick();
            // The very stack object placed in the inventory is now empty, so it was taken whole.
            assertTrue(sparks.m_41619_());
            int coins = 0;
            for (ItemStack stack : player.m_150109_().f_35974_) {
                coins += stack.m_150930_(ModItems.GREED_COIN) ? stack.m_41613_() : 0;
            }
            // For example, a price of 5 per spark expects 10 coins in total.
            assertEquals(2 * each, coins);
        } finally {
            player.m_150109_().m_6211_();
        }
    }
}
