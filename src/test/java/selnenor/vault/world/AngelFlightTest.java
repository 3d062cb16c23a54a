package selnenor.vault.world;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 31 (cmd-net-world): a placed Angel Block lets a nearby survival player fly on their next tick, and breaking it
 * takes back only the flight it gave.
 */
class AngelFlightTest {

    @Test
    void anAngelBlockGrantsFlightNearbyAndTakesItBackWhenBroken() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel level = (ServerLevel) player.f_19853_;
        BlockPos pos = player.m_142538_().m_142082_(3, 0, 3);
        boolean mayFly = player.m_150110_().f_35936_;
        assertFalse(mayFly, "the host player starts without flight");

        level.m_7731_(pos, ModBlocks.ANGEL_BLOCK.m_49966_(), 3);
        // As the game does when a player places the block.
        ModBlocks.ANGEL_BLOCK.m_6402_(level, pos, level.m_8055_(pos), player, ItemStack.f_41583_);
        try {
            TestHost.get().tick();
            assertTrue(player.m_150110_().f_35936_, "flight granted in range");
        } finally {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }

        TestHost.get().tick();
        assertFalse(player.m_150110_().f_35936_, "flight revoked once the block is gone");
    }
}
