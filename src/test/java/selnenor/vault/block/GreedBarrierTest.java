/*
 * Checks the greed barrier's collision against the seal registry in SealedRooms. With no seal, its
 * shape blocks the player. Once a room whose border passes through the barrier is sealed, the
 * shape is empty for a player outside and solid for one inside. Seals are keyed by OWNER and
 * removed after each test.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.SealedRooms;

import static org.junit.jupiter.api.Assertions.*;

/** Job 41: a greed barrier on a sealed room's border lets a player in from outside but holds one inside; off any seal it holds everyone. */
class GreedBarrierTest {

    private static final String OWNER = "greed-barrier-test";
    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        SealedRooms.unseal(kit.level(), OWNER);
        kit.clear();
    }

    /**
     * Moves the player to (x, block y, z) and reports whether the barrier's collision shape for
     * that player is empty, meaning the player could pass.
     */
    private boolean passes(BlockPos pos, double x, double z) {
        kit.player().m_6027_(x, pos.m_123342_(), z);
        BlockState state = kit.level().m_8055_(pos);
        return state.m_60742_(kit.level(), pos, CollisionContext.m_82750_(kit.player())).m_83281_();
    }

    @Test
    void theBarrierLetsPlayersIntoTheSealedRoomButNotOut() {
        BlockPos pos = kit.place(ModBlocks.GREED_BARRIER.m_49966_());
        assertFalse(passes(pos, pos.m_123341_() - 10, pos.m_123343_() + 0.5), "no seal yet");

        // The room spans from the barrier's x to x+16 and 8 either side in z, so the barrier lies
        // on its low-x face: x-10 is outside and x+8 is inside.
        AABB room = new AABB(pos.m_123341_(), 60, pos.m_123343_() - 8, pos.m_123341_() + 16, 80, pos.m_123343_() + 8);
        SealedRooms.seal(kit.level(), OWNER, SealedRooms.toInterior(room));
        assertTrue(passes(pos, pos.m_123341_() - 10, pos.m_123343_() + 0.5), "from outside");
        assertFalse(passes(pos, pos.m_123341_() + 8, pos.m_123343_() + 0.5), "from inside");
    }
}
