/*
 * The host creates a team through commands and invites a joined player, who accepts. Then 4 vault
 * exp is added to the host, and the teammate's exp must rise by 4 times the configured multiplier,
 * truncated to an int. The finally block disbands the team, lets the teammate leave and restores
 * the host's level and exp.
 */
package selnenor.vault.worlddata;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.TeamData;

import static org.junit.jupiter.api.Assertions.*;

/** Vault xp a player earns reaches the teammates of a team that shares vault xp. */
class TeamSharesEarnedVaultXpTest {

    @Test
    void earnedXpReachesTeammate() {
        MinecraftServer server = TestHost.get().getServer();
        ServerPlayer me = TestHost.get().getPlayer();
        ServerPlayer mate = HostPlayers.join("XpMate");
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(server);
        PlayerVaultStats mine = stats.getVaultStats(me);
        int level = mine.getVaultLevel(), exp = mine.getExp();
        try {
            TestHost.run("/the_vault team create Sharers true false false");
            TestHost.run("/the_vault team invite XpMate");
            HostPlayers.run(mate, "/the_vault team accept HostPlayer");
            // The teammate's exp is read after joining the team, so only exp earned afterwards
            // counts.
            int before = stats.getVaultStats(mate).getExp();

            stats.addVaultExp(me, 4);

            // A multiplier of 1.5 gives 6; one below 0.25 truncates to 0, which the next check
            // rejects because a zero payout could not show any sharing.
            int paid = (int) (4 * ModConfigs.LEVELS_META.getExpMultiplier());
            assertTrue(paid > 0);
            assertEquals(before + paid, stats.getVaultStats(mate).getExp());
        } finally {
            TeamData.get(server).disbandTeam(server, me.m_142081_());
            HostPlayers.leave(mate);
            mine.setLevelAndExp(server, level, exp);
        }
    }
}
