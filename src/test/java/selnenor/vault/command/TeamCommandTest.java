/*
 * Drives the team command as the host player and as extra joined players, then checks TeamData on
 * the server and ClientTeamData on the client. The server and the host UUID are captured once for
 * all tests. After each test, cleanUp disbands every team, logs out the players that test joined
 * and sets the max team size rule back to 8, so no test sees another's teams or rule change.
 */
package selnenor.vault.command;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientTeamData;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.network.message.ClientboundTeamMessage;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.TeamSharing;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /the_vault team: teams made, grown by invites and left, as players type them. */
class TeamCommandTest {

    private static MinecraftServer server;
    private static UUID me;
    /**
     * Filled only through join(), so cleanUp logs out exactly the players this test added.
     */
    private final List<ServerPlayer> joined = new ArrayList<>();

    @BeforeAll
    static void start() {
        server = TestHost.get().getServer();
        me = TestHost.get().getPlayer().m_142081_();
    }

    @AfterEach
    void cleanUp() {
        TeamData data = TeamData.get(server);
        // Walking a copy lets disbanding remove teams without changing the list being looped over.
        for (TeamData.Team team : new ArrayList<>(data.getAllTeams())) {
            // The first member id stands for the whole team when disbanding.
            data.disbandTeam(server, team.getMemberIds().get(0));
        }
        this.joined.forEach(HostPlayers::leave);
        // Restores 8, the size the first test expects on the client, after the full-team test
        // lowered it to 1.
        server.m_129900_().m_46170_(ModGameRules.TEAM_MAX_SIZE).m_151489_(8, server);
    }

    private ServerPlayer join(String name) {
        ServerPlayer player = HostPlayers.join(name);
        this.joined.add(player);
        return player;
    }

    private static String run(String line) {
        return TestHost.run(line);
    }

    @Test
    void inviteThenAcceptJoinsTheInvitersTeamAndSyncsIt() {
        ServerPlayer mate = this.join("Mate");
        // The extra spaces inside and around the quoted name are collapsed to "Red Fox". The three
        // flags yield the two sharing kinds checked below.
        String created = run("/the_vault team create \"  Red   Fox \" true false true");
        assertTrue(created.contains("You made the team Red Fox. It shares"), created);

        String invited = run("/the_vault team invite Mate");
        assertTrue(invited.contains("[HostPlayer] Invited Mate to your team."), invited);
        // Each reply line carries the receiving player's name in brackets, so one output shows
        // what both players were told.
        String accepted = HostPlayers.run(mate, "/the_vault team accept HostPlayer");
        assertTrue(accepted.contains("[Mate] You joined Red Fox!"), accepted);
        assertTrue(accepted.contains("[HostPlayer] Mate joined the team."), accepted);

        TeamData data = TeamData.get(server);
        assertTrue(data.areTeammates(me, mate.m_142081_()));
        TeamData.Team team = data.getTeam(mate.m_142081_()).orElseThrow();
        assertEquals("Red Fox", team.getName());
        assertEquals(EnumSet.of(TeamSharing.VAULT_XP, TeamSharing.TRANSMOGS), team.getSharing());
        // The team reached the client through ClientboundTeamMessage (encoded, decoded and handled).
        assertEquals("Red Fox", ClientTeamData.getTeamName());
        assertEquals(List.of("HostPlayer", "Mate"), ClientTeamData.getMembers().stream().map(ClientboundTeamMessage.Member::name).toList());
        assertEquals(8, ClientTeamData.getMaxTeamSize());

        String listed = run("/the_vault team list");
        // The size reads members over the rule value (2/8 here), followed by each member's level;
        // Mate is new and shows lvl 0.
        assertTrue(listed.contains("Red Fox [") && listed.contains("(2/8): HostPlayer (lvl ") && listed.contains("), Mate (lvl 0)"), listed);
    }

    @Test
    void acceptWithoutAnOpenInviteJoinsNothing() {
        ServerPlayer loner = this.join("Loner");
        run("/the_vault team create");
        // With no name given, the team is named after its creator.
        assertEquals("HostPlayer's Team", TeamData.get(server).getTeam(me).orElseThrow().getName());

        String out = HostPlayers.run(loner, "/the_vault team accept HostPlayer");
        assertTrue(out.contains("You have no open team invite from HostPlayer"), out);
        assertTrue(TeamData.get(server).getTeam(loner.m_142081_()).isEmpty());
    }

    @Test
    void invitesAreRefusedWithoutATeamAndWhenTheTeamIsFull() {
        ServerPlayer first = this.join("First");
        ServerPlayer second = this.join("Second");
        String noTeam = run("/the_vault team invite First");
        assertTrue(noTeam.contains("Make a team first"), noTeam);

        // A rule value of 1 still allows a team of two.
        server.m_129900_().m_46170_(ModGameRules.TEAM_MAX_SIZE).m_151489_(1, server);
        run("/the_vault team create Pair");
        run("/the_vault team invite First");
        HostPlayers.run(first, "/the_vault team accept HostPlayer");
        String full = run("/the_vault team invite Second");
        // Once First has joined, the team holds two, shown as 2/2, so the invite to Second is
        // refused and Second stays without a team.
        assertTrue(full.contains("Your team is full (2/2)."), full);
        assertTrue(TeamData.get(server).getTeam(second.m_142081_()).isEmpty());
    }

    @Test
    void theLastMemberLeavingRemovesTheTeam() {
        ServerPlayer other = this.join("Other");
        run("/the_vault team create Duo");
        run("/the_vault team invite Other");
        HostPlayers.run(other, "/the_vault team accept HostPlayer");

        String left = run("/the_vault team leave");
        assertTrue(left.contains("[Other] HostPlayer left the team."), left);
        // The team outlives the host leaving, with Other as its single member.
        assertEquals(List.of(other.m_142081_()), TeamData.get(server).getTeam(other.m_142081_()).orElseThrow().getMemberIds());

        HostPlayers.run(other, "/the_vault team leave");
        // The last member leaving removes the team from TeamData entirely.
        assertTrue(TeamData.get(server).getAllTeams().isEmpty());
        String again = run("/the_vault team leave");
        assertTrue(again.contains("You are not in a team!"), again);
    }

    @Test
    void adminBranchesNeedPermissionTwo() {
        run("/the_vault team create Solo");
        String denied = HostPlayers.runWithoutOp("/the_vault team disband HostPlayer");
        // The command is sent without operator rights, so the team still existing shows it was
        // refused; the reply is printed if the check fails.
        assertFalse(TeamData.get(server).getAllTeams().isEmpty(), denied);

        String listed = run("/the_vault team list_all");
        assertTrue(listed.contains("Teams (1):") && listed.contains("- Solo ["), listed);
        String disbanded = run("/the_vault team disband HostPlayer");
        assertTrue(disbanded.contains("Disbanded HostPlayer's team."), disbanded);
        assertTrue(TeamData.get(server).getAllTeams().isEmpty());
    }
}
