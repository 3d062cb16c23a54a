/*
 * Creates a monolith vault for the host player and registers it, then places a Wild West
 * controller in the vault's world. One controller tick and one ChallengeData tick register its
 * room. The block is then replaced with air, and after two more ChallengeData ticks the room must
 * be gone. The finally block clears the position, marks the world for deletion and runs a
 * ServerVaults tick.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ChallengeData;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;

class ChallengeRoomTeardownTest {

    private static final BlockPos POS = new BlockPos(300, 70, 300);

    /** A Wild West room whose controller block is broken is torn down once and dropped from the running rooms. */
    @Test
    void aRoomWhoseControllerIsBrokenIsDropped() {
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        ChallengeData data = ChallengeData.get(world.m_142572_());
        try {
            world.m_7731_(POS, ModBlocks.WILD_WEST_CONTROLLER.m_49966_(), 3);
            ChallengeControllerBlockEntity<?> controller = (ChallengeControllerBlockEntity<?>) world.m_7702_(POS);
            UUID room = controller.getUuid();
            // The controller is ticked directly, since the test drives the world's ticks by hand.
            ChallengeControllerBlockEntity.tick(world, POS, world.m_8055_(POS), controller);
            tick();
            assertTrue(data.contains(room));

            world.m_7731_(POS, Blocks.f_50016_.m_49966_(), 3);
            // Two ticks after the break; the test only requires that the room is gone by the
            // second.
            tick();
            tick();
            assertFalse(data.contains(room));
        } finally {
            world.m_7731_(POS, Blocks.f_50016_.m_49966_(), 3);
            world.markForDeletion();
            // A ServerVaults end-of-tick pass after markForDeletion so the vault's world is
            // handled now rather than left for a later test.
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    private static void tick() {
        // Sends ChallengeData an END-phase server tick, the phase its handler is driven with
        // throughout these tests.
        ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}
