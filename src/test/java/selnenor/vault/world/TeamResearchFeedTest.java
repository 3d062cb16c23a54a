/*
 * Checks that a research learnt by a player in a research-sharing team shows up in the client team
 * feed as a line headed Learnt plus the research name. It picks the first configured research the
 * host player has not learnt yet, so the research call records something new. The team is created
 * directly and the mate joins by command. The client feed cache is cleared before researching, so
 * only lines from this run can match. The finally block removes the research, disbands the team
 * and clears the cache again.
 */
package selnenor.vault.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientTeamData;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.research.type.Research;
import selnenor.vault.world.data.PlayerResearchesData;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.TeamSharing;

import java.util.EnumSet;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A research shared with the team shows in the teammates' feed as "Learnt ...". */
class TeamResearchFeedTest {

    @Test
    void sharedResearchReachesTeammatesFeed() {
        MinecraftServer server = TestHost.get().getServer();
        ServerPlayer researcher = TestHost.get().getPlayer();
        ServerPlayer mate = HostPlayers.join("FeedMate");
        TeamData teams = TeamData.get(server);
        PlayerResearchesData researches = PlayerResearchesData.get(server);
        Research research = ModConfigs.RESEARCHES.getAll().stream()
                .filter(r -> !researches.getResearches(researcher).isResearched(r.getName()))
                .findFirst().orElseThrow();
        try {
            teams.createTeam(researcher, "FeedTeam", EnumSet.of(TeamSharing.RESEARCH));
            HostPlayers.run(researcher, "the_vault team invite FeedMate");
            HostPlayers.run(mate, "the_vault team accept " + researcher.m_36316_().getName());
            assertTrue(teams.areTeammates(researcher.m_142081_(), mate.m_142081_()));
            // Cleared after the team is formed, so lines from creating or joining the team cannot
            // satisfy the check below.
            ClientTeamData.clearClientCache();

            researches.research(researcher, research, false);

            // The current time is passed so that only lines visible right now are returned.
            assertTrue(ClientTeamData.getVisibleFeedLines(System.currentTimeMillis()).stream()
                    .anyMatch(line -> line.getHead().getString().equals("Learnt " + research.getName())));
        } finally {
            researches.removeResearch(researcher, research);
            teams.disbandTeam(server, researcher.m_142081_());
            HostPlayers.leave(mate);
            ClientTeamData.clearClientCache();
        }
    }
}
