/*
 * Plays one full run on the live host. A portal holding a monolith crystal is placed in the home
 * level and triggered with the player. The test follows the vault id the portal records to the
 * vault and its world. It then checks that host ticks advance the vault clock, and that the kick
 * command completes the player, sends it home and ends the vault after one more tick. The finally
 * block returns the player, removes the portal, marks any remaining vault world for deletion and
 * waits out the cooldown again for later tests.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A whole run on the running host: the player steps through a crystal's portal, the server's own
 * ticks run the vault, and the admin kick command ends the run (needs the host's mixin agent).
 */
class VaultRunHostTest {

    /**
     * Ticks waited both before and after the test.
     */
    private static final int PORTAL_COOLDOWN = 101;

    @Test
    void aRunOpensThroughAPortalTicksWithTheServerAndEndsWhenItsLastRunnerIsKicked() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = TestHost.get().getServer().m_129783_();
        Vec3 at = player.m_20182_();
        BlockPos portal = new BlockPos(500, 70, 500);
        home.m_7731_(portal, ModBlocks.VAULT_PORTAL.m_49966_(), 3);
        ((VaultPortalTileEntity) home.m_7702_(portal)).setCrystalData(CrystalData.empty().setObjective(new MonolithCrystalObjective()));
        // Stays null if the portal never opened a vault, so teardown can skip deleting a world.
        UUID id = null;
        ticks(PORTAL_COOLDOWN); // a portal lets the same player in again only after its cooldown

        try {
            BlockState state = home.m_8055_(portal);
            // Calls the portal block's own handler with the player. This opens the vault and
            // stores its id on the tile entity.
            state.m_60734_().m_7892_(state, home, portal, player);
            id = ((VaultPortalTileEntity) home.m_7702_(portal)).getVaultId();
            Vault vault = ServerVaults.get(id).orElseThrow();
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);

            ticks(40);
            // Only host ticks advance the vault here, so its global time must reach at least the
            // 40 ticks run.
            assertTrue(vault.get(Vault.CLOCK).get(TickClock.GLOBAL_TIME) >= 40, "the server ticks the vault");

            // The command's output must not say the player is absent from a vault. After the kick
            // the player counts as COMPLETED and is back in the home level.
            String out = TestHost.run("/the_vault vault kick HostPlayer true");
            assertTrue(!out.contains("not in a vault"), out);
            assertEquals(Completion.COMPLETED, vault.get(Vault.STATS).get(player.m_142081_()).getCompletion());
            assertSame(home, player.m_183503_(), "sent home");

            // The emptied vault is removed from ServerVaults and marked FINISHED only after one
            // more host tick.
            TestHost.get().tick();
            assertTrue(ServerVaults.get(id).isEmpty(), "an emptied vault ends");
            assertTrue(vault.has(Vault.FINISHED));
        } finally {
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            home.m_7731_(portal, Blocks.f_50016_.m_49966_(), 3);
            if (id != null) {
                // Deletes the world only if the vault is still registered, for example when an
                // assertion failed before the kick.
                ServerVaults.get(id).flatMap(ServerVaults::getWorld).ifPresent(VirtualWorld::markForDeletion);
            }
            ticks(PORTAL_COOLDOWN);
        }
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            TestHost.get().tick();
        }
    }
}
