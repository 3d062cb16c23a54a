/*
 * Sets the host player's prestige points to seven, syncs them to the client overlay, then runs the
 * reset prestige_powers command. The test then checks three things: the server value changed, the
 * overlay shows the same new value, and the stats data is flagged as needing a save. The last call
 * resets the points so later tests see a clean player.
 */
package selnenor.vault.command;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.world.data.PlayerVaultStatsData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 4: reset prestige_powers sets the prestige points again; the client is told and the stats are saved. */
class ResetPrestigePowersSyncTest {

    @Test
    void prestigePowersResetSyncsPoints() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
        stats.getVaultStats(player).setPrestigePoints(7);
        stats.getVaultStats(player).sync(player.m_20194_());
        TestHost.get().tick();
        assertEquals(7, VaultBarOverlay.unspentPrestigePoints);
        // Clearing the flag first means the check after the command can only pass if the command
        // itself marked the data again.
        stats.m_77760_(false);
        String out = TestHost.run("/the_vault reset prestige_powers " + player.m_6302_());
        assertTrue(out.contains("Reset prestige powers"), out);
        int server = stats.getVaultStats(player).getUnspentPrestigePoints();
        assertTrue(server != 7, "server points were reset");
        assertEquals(server, VaultBarOverlay.unspentPrestigePoints, "client shows the reset points");
        assertTrue(stats.m_77764_(), "reset points are saved");
        stats.resetPrestigePoints(player);
    }
}
