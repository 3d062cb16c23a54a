/*
 * Puts a coin pouch in the player's inventory, tops it up by 1000 soul shards and attaches a black
 * market trade task whose counter needs 2. It then sends one shard trade message and one omega
 * shard trade message. After one tick, the pouch must hold fewer shards than it did after the
 * top-up, and the task must be complete, meaning both buys counted. The finally block detaches the
 * task, restores the pouch's starting count and calls the same inventory method used at the start.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.CoinPouchItem;
import selnenor.vault.network.message.OmegaShardGlobalTradeMessage;
import selnenor.vault.network.message.ShardGlobalTradeMessage;
import selnenor.vault.task.BlackMarketTradeTask;
import selnenor.vault.task.TaskContext;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.counter.TaskCounterPredicate;
import selnenor.vault.task.source.EntityTaskSource;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A random and an omega black market buy, paid in soul shards, each count for a random-only trade task. */
class RandomTradesCountTest {

    @Test
    void randomAndOmegaBuysCountAsRandomTrades() {
        ServerPlayer player = TestHost.get().getPlayer();
        player.m_150109_().m_6211_();
        player.m_150109_().m_36054_(new ItemStack(ModItems.COIN_POUCH));
        TestHost.get().tick(); // binds the pouch to him
        ItemStack pouch = CoinPouchItem.findFirstPouch(player);
        // The starting count is kept so the finally block can restore it.
        int before = CoinPouchItem.getContainedSoulShards(pouch);
        CoinPouchItem.addSoulShards(pouch, 1000);
        // The target is a constant 2 with GREATER_OR_EQUAL_TO, so if only one buy is counted the
        // task stays incomplete and the check fails.
        BlackMarketTradeTask task = new BlackMarketTradeTask(new BlackMarketTradeTask.Config(true, false),
                TaskCounter.ofTargetInt(IntRoll.ofConstant(2), TaskCounterPredicate.GREATER_OR_EQUAL_TO));
        task.onAttach(TaskContext.of(EntityTaskSource.ofUuids(JavaRandom.ofNanoTime(), player.m_142081_()), player.m_20194_()));
        try {
            ModNetwork.CHANNEL.sendToServer(ShardGlobalTradeMessage.INSTANCE);
            ModNetwork.CHANNEL.sendToServer(OmegaShardGlobalTradeMessage.INSTANCE);
            TestHost.get().tick();
            // The comparison is against before + 1000, the count just after the top-up, so any
            // payment at all passes.
            assertTrue(CoinPouchItem.getContainedSoulShards(pouch) < before + 1000, "shards paid");
            assertTrue(task.isCompleted(), "both buys counted: " + task.getCounter().getProgress().getCurrent());
        } finally {
            task.onDetach();
            // Adding before minus the current count sets the pouch back to before. For example,
            // with before at 50 and a current count of 900, this adds -850.
            CoinPouchItem.addSoulShards(pouch, before - CoinPouchItem.getContainedSoulShards(pouch)); // the owner's pouch contents outlive the test
            player.m_150109_().m_6211_();
        }
    }
}
