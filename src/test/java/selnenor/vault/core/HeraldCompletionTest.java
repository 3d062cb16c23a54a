/*
 * Checks that finishing a herald vault sets the herald-completed flag in the host player's greed
 * data. The test registers the host player as a runner, teleports the player into the vault world,
 * and ticks the vault itself until the runner is no longer a listener, for at most 205 ticks. The
 * flag is then read from the same greed data object taken before the run. Cleanup clears the flag,
 * returns the player home, and marks the vault world for deletion.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.HeraldCrystalObjective;
import selnenor.vault.world.data.PlayerGreedData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A runner who completes a herald run has the Herald completed (rebirth and the prestige ladder ask). */
class HeraldCompletionTest {

    @Test
    void completingAHeraldRunRecordsTheHerald() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = TestHost.get().getServer().m_129783_();
        // The greed data is taken once from the home level and read again after the run, so the
        // assertion sees what the vault wrote to it.
        PlayerGreedData.GreedData greed = PlayerGreedData.get(home).get(player.m_142081_());
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new HeraldCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            // The flag must be false at the start, or the final assertion would prove nothing.
            assertFalse(greed.hasCompletedHerald());
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            // Each pass calls tickServer on the vault directly, not the host tick. It stops as
            // soon as the runner is gone, and 205 passes are the most allowed.
            for (int i = 0; i < 205 && vault.get(Vault.LISTENERS).contains(player.m_142081_()); i++) {
                vault.tickServer(world); // the victory's exit countdown takes the runner out
            }
            // The runner must have left within the limit, which shows the victory's exit countdown
            // ran to its end.
            assertFalse(vault.get(Vault.LISTENERS).contains(player.m_142081_()));
            assertTrue(greed.hasCompletedHerald());
        } finally {
            // The flag is cleared afterwards because the greed data belongs to the shared host
            // player.
            greed.setCompletedHerald(false);
            player.m_8999_(home, 0.5, 70, 0.5, 0, 0);
            world.markForDeletion();
        }
    }
}
