/*
 * Checks that coins moved between the player's inventory and an open pouch screen keep their
 * combined worth. The test puts a pouch in slot 8, sets the field on the next line to 8 and ticks
 * so the pouch is bound. It then empties the pouch's stored count, puts bronze and silver stacks
 * in the first three inventory slots, opens the pouch by using it in the main hand, shift-clicks
 * those stacks in and shift-clicks the pouch's three slots back out. Worth counts bronze as 1,
 * silver as 9 and gold as 81, and the finally block closes the screen and restores the count read
 * before the test.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Every slot of the open pouch screen views the one total: coins shift-clicked in and out keep it exact. */
class PouchScreenKeepsTotalTest {

    @Test
    void shiftClickingCoinsInAndOutKeepsTheirWorth() {
        ServerPlayer player = TestHost.get().getPlayer();
        player.m_150109_().m_6211_();
        ItemStack pouch = new ItemStack(ModItems.COIN_POUCH);
        player.m_150109_().m_6836_(8, pouch);
        player.m_150109_().f_35977_ = 8;
        TestHost.get().tick(); // binds the pouch to him
        int before = CoinPouchItem.getCoinCount(pouch);
        try {
            // Starting the pouch at zero means the later total of 83 is only what was shifted in.
            CoinPouchItem.setContainedStack(pouch, 0, 0);
            player.m_150109_().m_6836_(0, new ItemStack(ModBlocks.BRONZE_COIN_PILE, 20));
            player.m_150109_().m_6836_(1, new ItemStack(ModBlocks.SILVER_COIN_PILE, 3));
            player.m_150109_().m_6836_(2, new ItemStack(ModBlocks.SILVER_COIN_PILE, 4));
            pouch.m_41682_(player.f_19853_, player, InteractionHand.MAIN_HAND);
            for (int slot = 35; slot <= 37; slot++) { // the hotbar's first slots, after 8 pouch and 27 inventory slots
                player.f_36096_.m_150399_(slot, 0, ClickType.QUICK_MOVE, player);
            }
            // 20 bronze at 1 each plus 3 and 4 silver at 9 each gives 20 + 63 = 83.
            assertEquals(83, CoinPouchItem.getCoinCount(pouch), "20 bronze and 7 silver");
            for (int slot = 2; slot >= 0; slot--) { // gold, silver, bronze out
                player.f_36096_.m_150399_(slot, 0, ClickType.QUICK_MOVE, player);
            }
            int taken = 0;
            for (ItemStack stack : player.m_150109_().f_35974_) {
                // Each stack adds its size times its coin's worth; the pouch and any other item
                // add 0, so the sum is only the coins taken out.
                taken += stack.m_41613_() * (stack.m_150930_(ModBlocks.GOLD_COIN_PILE.m_5456_()) ? 81 : stack.m_150930_(ModBlocks.SILVER_COIN_PILE.m_5456_()) ? 9 : stack.m_150930_(ModBlocks.BRONZE_COIN_PILE.m_5456_()) ? 1 : 0);
            }
            // Adding what is still inside the pouch means coins that stayed in it still count
            // toward the 83.
            assertEquals(83, taken + CoinPouchItem.getCoinCount(pouch), "no coin made or lost");
        } finally {
            player.m_6915_();
            CoinPouchItem.setContainedStack(pouch, 0, before);
            player.m_150109_().m_6211_();
        }
    }
}
