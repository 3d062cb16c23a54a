/*
 * Checks that coins and soul shards picked up from the ground go into a bound pouch, and that coin
 * pickups stay in the inventory while the pouch screen is open. pickUp spawns an item entity at
 * the player's own position and makes it touch him at once, so each pickup runs without waiting
 * for ticks. Counts are compared as differences from the values read after binding. The finally
 * block closes the screen and puts both coin and shard totals back.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Coins and soul shards a player walks over go into his pouch, but not while its screen is open. */
class PouchTakesPickupsTest {

    @Test
    void coinsAndShardsPickedUpGoIntoThePouch() {
        ServerPlayer player = TestHost.get().getPlayer();
        player.m_150109_().m_6211_();
        ItemStack pouch = new ItemStack(ModItems.COIN_POUCH);
        player.m_150109_().m_6836_(8, pouch);
        player.m_150109_().f_35977_ = 8;
        TestHost.get().tick(); // binds the pouch to him
        int coins = CoinPouchItem.getCoinCount(pouch);
        int shards = CoinPouchItem.getContainedSoulShards(pouch);
        try {
            pickUp(player, ModBlocks.BRONZE_COIN_PILE, 10);
            pickUp(player, ModItems.SOUL_SHARD, 5);
            assertEquals(10, CoinPouchItem.getCoinCount(pouch) - coins);
            assertEquals(5, CoinPouchItem.getContainedSoulShards(pouch) - shards);
            // Nothing but the pouch is left in the inventory, so both pickups went whole into it.
            assertEquals(1, player.m_150109_().f_35974_.stream().filter(stack -> !stack.m_41619_()).count(), "only the pouch");

            pouch.m_41682_(player.f_19853_, player, InteractionHand.MAIN_HAND);
            pickUp(player, ModBlocks.BRONZE_COIN_PILE, 6);
            assertEquals(10, CoinPouchItem.getCoinCount(pouch) - coins, "not while the pouch screen is open");
            // The 6 bronze land in the inventory instead, and summing every bronze stack checks
            // that none were lost.
            assertEquals(6, player.m_150109_().f_35974_.stream().mapToInt(stack -> stack.m_150930_(ModBlocks.BRONZE_COIN_PILE.m_5456_()) ? stack.m_41613_() : 0).sum());
        } finally {
            player.m_6915_();
            CoinPouchItem.setContainedStack(pouch, 0, coins);
            // addSoulShards takes a signed amount, so adding the difference brings the total back
            // to what it was before.
            CoinPouchItem.addSoulShards(pouch, shards - CoinPouchItem.getContainedSoulShards(pouch));
            player.m_150109_().m_6211_();
        }
    }

    private static void pickUp(ServerPlayer player, ItemLike item, int count) {
        // The entity starts at the player's coordinates so the touch below reaches it where he
        // stands.
        ItemEntity entity = new ItemEntity(player.f_19853_, player.m_20185_(), player.m_20186_(), player.m_20189_(), new ItemStack(item, count));
        entity.m_32010_(0);
        player.f_19853_.m_7967_(entity);
        entity.m_6123_(player);
    }
}
