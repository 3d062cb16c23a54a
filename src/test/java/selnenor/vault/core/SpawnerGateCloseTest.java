package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.wave.SpawnerArrivals;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** An ambush gate whose wave ends before its floor opens still shuts, so the spawner's arrivals go idle. */
class SpawnerGateCloseTest {

    @Test
    void aGateStillGlowingWhenTheWaveEndsShuts() {
        ServerLevel level = TestHost.get().getPlayer().m_183503_();
        SpawnerArrivals arrivals = new SpawnerArrivals();
        try {
            arrivals.openGate(level, new BlockPos(320, 90, 320), List.of(), JavaRandom.ofInternal(1L));

            arrivals.tickGate(level, false);

            assertTrue(arrivals.isIdle());
        } finally {
            arrivals.release(level);
        }
    }
}
