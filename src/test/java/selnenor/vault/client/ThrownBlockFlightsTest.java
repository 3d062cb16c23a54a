package selnenor.vault.client;

import selnenor.vault.client.render.thrown.ThrownBlockFlights;
import selnenor.vault.network.message.ClientboundThrownBlocksMessage;
import selnenor.vault.world.ThrownBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client job 27: thrown loot blocks sent by the server start a burst at their source (a beam that charges, holds
 * until the last landing and fades; a source that shakes); a new level drops the old bursts.
 */
class ThrownBlockFlightsTest {

    private static final BlockPos ORIGIN = new BlockPos(5, 64, 5);

    @BeforeEach
    void join() {
        ClientSide.joinLocalPlayer();
        ThrownBlockFlights.clear();
    }

    @AfterEach
    void leave() {
        ThrownBlockFlights.clear();
        ClientSide.leaveLocalPlayer();
    }

    private static ClientboundThrownBlocksMessage thrown(int landings, int staggerMillis) {
        int stone = Block.m_49956_(Blocks.f_50069_.m_49966_());
        List<ClientboundThrownBlocksMessage.Landing> spots = new java.util.ArrayList<>();
        for (int i = 0; i < landings; i++) {
            spots.add(new ClientboundThrownBlocksMessage.Landing(ORIGIN.m_142082_(i + 1, 0, 0), Direction.NORTH, stone));
        }
        return new ClientboundThrownBlocksMessage(ORIGIN, true, ThrownBlocks.Path.ARC, staggerMillis, spots);
    }

    @Test
    void burstChargesHoldsAndFadesItsBeamAndShakesItsSource() {
        ClientSide.toClient(thrown(0, 100));
        assertFalse(ThrownBlockFlights.hasBeams());

        long before = System.currentTimeMillis();
        ClientSide.toClient(thrown(3, 100));
        long after = System.currentTimeMillis();
        assertTrue(ThrownBlockFlights.sourceMotion(ORIGIN).isPresent());
        assertTrue(ThrownBlockFlights.sourceMotion(ORIGIN.m_7494_()).isEmpty());

        // Fully charged after 700 ms: strength 0.8 until the last landing (700 + 2 * 100 + 650 + 500 = 2050 ms).
        assertEquals(0.8, ThrownBlockFlights.beams(after + 800).get(0).strength(), 1e-9);
        assertEquals(0.8, ThrownBlockFlights.beams(before + 2040).get(0).strength(), 1e-9);
        assertTrue(ThrownBlockFlights.beams(after + 2050 + 300).get(0).strength() < 0.8);
        assertTrue(ThrownBlockFlights.beams(after + 2050 + 600).isEmpty());

        // A negative stagger counts as none: the last landing is at 700 + 650 + 500 = 1850 ms.
        ThrownBlockFlights.clear();
        before = System.currentTimeMillis();
        ClientSide.toClient(thrown(3, -100));
        assertEquals(0.8, ThrownBlockFlights.beams(before + 1840).get(0).strength(), 1e-9);

        ClientSide.joinLocalPlayer();
        ClientSide.toClient(thrown(1, 0));
        assertEquals(1, ThrownBlockFlights.beams(System.currentTimeMillis()).size());
    }
}
