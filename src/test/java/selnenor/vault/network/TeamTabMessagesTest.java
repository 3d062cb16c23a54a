/*
 * Drives the Team tab's messages as sent from different players' clients. from points the local
 * sender at a player, captures standard output while sending, and returns the printed text, which
 * the tests search for the server's replies. One test creates a team, invites two players, and has
 * one accept. It then tries to reuse that invite, has the other decline, and re-invites during the
 * cooldown. The other test creates a team with no sharing and tries to switch each kind on. After
 * each test, every team is disbanded, the local sender cleared and the joined players removed.
 */
package selnenor.vault.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientInviteState;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.network.message.ServerboundInviteResponseMessage;
import selnenor.vault.network.message.ServerboundTeamActionMessage;
import selnenor.vault.world.data.PlayerInviteTracker;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.TeamSharing;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Team tab: the client's team actions and invite answers travel as messages and act on the server's teams. */
class TeamTabMessagesTest {

    /**
     * Players added by join, removed by cleanUp after each test.
     */
    private final List<ServerPlayer> joined = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        NetworkRegistry.setLocalSender(null);
        MinecraftServer server = TestHost.get().getServer();
        TeamData data = TeamData.get(server);
        // A copy is iterated, so disbanding can change the live team list during the loop.
        for (TeamData.Team team : new ArrayList<>(data.getAllTeams())) {
            // Each team is disbanded through its first member's id.
            data.disbandTeam(server, team.getMemberIds().get(0));
        }
        this.joined.forEach(HostPlayers::leave);
    }

    private ServerPlayer join(String name) {
        ServerPlayer player = HostPlayers.join(name);
        this.joined.add(player);
        return player;
    }

    /** Sends from the given player's client and returns what was printed. */
    private static String from(ServerPlayer player, Runnable send) {
        // The local sender is left set after return; cleanUp clears it.
        NetworkRegistry.setLocalSender(() -> player);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Captured with autoflush in UTF-8 and decoded the same way below; the finally block
        // restores the old stream even when send throws.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            send.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    @Test
    void acceptingThePopupJoinsAndDecliningBlocksNewInvitesForAWhile() {
        ServerPlayer me = TestHost.get().getPlayer();
        ServerPlayer yes = this.join("SaysYes");
        ServerPlayer no = this.join("SaysNo");
        from(me, () -> ServerboundTeamActionMessage.create("Tabbed", EnumSet.of(TeamSharing.STASH)));
        TeamData data = TeamData.get(TestHost.get().getServer());
        assertEquals("Tabbed", data.getTeam(me.m_142081_()).orElseThrow().getName());

        // The invite pops up on the target's client, which answers with the invite's id.
        from(me, () -> ServerboundTeamActionMessage.invite(yes.m_142081_()));
        assertEquals(PlayerInviteTracker.InviteKind.TEAM, ClientInviteState.getKind());
        assertEquals("HostPlayer", ClientInviteState.getInviterName());
        // The invite id is read from the client state, the way the popup would answer with it.
        UUID yesInvite = ClientInviteState.getInviteId();
        String joinedOut = from(yes, () -> ServerboundInviteResponseMessage.send(yesInvite, true));
        assertTrue(joinedOut.contains("[SaysYes] You joined Tabbed!"), joinedOut);
        assertTrue(data.areTeammates(me.m_142081_(), yes.m_142081_()));
        // The same invite can't be used twice.
        String reused = from(yes, () -> ServerboundInviteResponseMessage.send(yesInvite, true));
        assertTrue(reused.contains("This invite has expired."), reused);

        from(me, () -> ServerboundTeamActionMessage.invite(no.m_142081_()));
        UUID noInvite = ClientInviteState.getInviteId();
        String declined = from(no, () -> ServerboundInviteResponseMessage.send(noInvite, false));
        assertTrue(declined.contains("[SaysNo] Invite declined."), declined);
        assertTrue(declined.contains("[HostPlayer] SaysNo declined your team invite."), declined);
        // Re-inviting SaysNo right after the decline prints a wait notice and leaves them without
        // a team.
        String again = from(me, () -> ServerboundTeamActionMessage.invite(no.m_142081_()));
        assertTrue(again.contains("Please wait before inviting SaysNo again."), again);
        assertTrue(data.getTeam(no.m_142081_()).isEmpty());
    }

    @Test
    void sharingThatIsSetAtCreationCannotBeSwitchedLater() {
        ServerPlayer me = TestHost.get().getPlayer();
        from(me, () -> ServerboundTeamActionMessage.create("Switches", EnumSet.noneOf(TeamSharing.class)));
        TeamData.Team team = TeamData.get(TestHost.get().getServer()).getTeam(me.m_142081_()).orElseThrow();
        for (TeamSharing sharing : TeamSharing.values()) {
            String out = from(me, () -> ServerboundTeamActionMessage.setSharing(sharing, true));
            // Each sharing kind must end on exactly when changesAnyTime allows a change after
            // creation; the team was created with none.
            assertEquals(sharing.changesAnyTime(), team.shares(sharing), sharing + ": " + out);
        }
    }
}
