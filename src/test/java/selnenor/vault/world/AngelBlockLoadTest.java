package selnenor.vault.world;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 31 (cmd-net-world): an Angel Block that is already in the world when its chunk loads (no player placed it this
 * session, as after a restart) still lets a nearby player fly.
 */
class AngelBlockLoadTest {

    @Test
    void anAngelBlockLoadedWithItsChunkGrantsFlight() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel level = (ServerLevel) player.f_19853_;
        BlockPos pos = player.m_142538_().m_142082_(-3, 0, 3);
        assertFalse(player.m_150110_().f_35936_, "the host player starts without flight");

        // The block and its tile join the level without setPlacedBy, as a loading chunk brings them.
        level.m_7731_(pos, ModBlocks.ANGEL_BLOCK.m_49966_(), 3);
        try {
            TestHost.get().tick();
            assertTrue(player.m_150110_().f_35936_, "flight granted in range");
        } finally {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            TestHost.get().tick();
        }
        assertFalse(player.m_150110_().f_35936_);
    }
}
