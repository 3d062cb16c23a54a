/*
 * Tests the create-team screen against the integrated server: each test opens a fresh screen,
 * types a name, presses a button or key, then reads the result both from the server's TeamData for
 * the local player's id and from the client's ClientTeamData. Teardown removes the player from any
 * server team, clears the client cache and closes the screen, so each test starts teamless
 * whatever order they run in.
 */
package selnenor.vault.client;

import selnenor.vault.client.data.ClientTeamData;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.screen.player.CreateTeamScreen;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.TeamSharing;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Gui job 5 (team panel) with client job 7: the create-team screen sends the team to the server, whose answer
 * fills the client's team store.
 */
class TeamScreenTest {

    /**
     * The integrated server behind the client host, from which TeamData is read.
     */
    private static MinecraftServer server() {
        return ClientSide.host().getServer();
    }

    /**
     * The server's team for the local player's id, empty when the player is in none.
     */
    private static Optional<TeamData.Team> serverTeam() {
        return TeamData.get(server()).getTeam(ClientSide.player().m_142081_());
    }

    @AfterEach
    void leaveTeam() {
        TeamData.get(server()).leaveTeam(server(), ClientSide.player().m_142081_());
        ClientTeamData.clearClientCache();
        ClientSide.closeScreen();
    }

    /** The window's top-left corner, centred on the screen. */
    private static int[] gui(CreateTeamScreen screen) {
        // Each TeamSharing value adds a 22-pixel row to a 100-pixel base, so four values give 100
        // + 88 = 188; this must match the screen's layout or the clicks below miss the boxes.
        int height = 100 + TeamSharing.values().length * 22;
        // Centres a 190-wide window: with 400 in f_96543_ the left edge is (400 - 190) / 2 = 105.
        return new int[] {(screen.f_96543_ - 190) / 2, (screen.f_96544_ - height) / 2};
    }

    @Test
    void typedNameAndCreateMakeTheTeamTheClientThenShows() {
        CreateTeamScreen screen = ClientSide.open(new CreateTeamScreen());
        ClientSide.type(screen, "Alpha");
        List<NineSliceButtonElement<?>> buttons = ClientSide.buttons(screen);
        // In the order ClientSide.buttons returns them, button 1 is Create and button 0 is Cancel.
        ClientSide.click(screen, buttons.get(1));

        assertEquals("Alpha", serverTeam().orElseThrow().getName());
        assertTrue(ClientTeamData.isInTeam());
        assertEquals("Alpha", ClientTeamData.getTeamName());
        assertEquals(ClientSide.player().m_142081_(), ClientTeamData.getMembers().get(0).playerId());
        assertEquals(TeamSharing.DEFAULT_FOR_NEW_TEAMS, ClientTeamData.getSharing());
        // A successful create also closes the screen.
        assertFalse(ClientSide.mc().f_91080_ instanceof CreateTeamScreen);
    }

    @Test
    void sharingBoxesFlipWhatTheNewTeamShares() {
        CreateTeamScreen screen = ClientSide.open(new CreateTeamScreen());
        int[] gui = gui(screen);
        // Untick Vault XP (row 0), tick Stash (row 3).
        ClientSide.click(screen, gui[0] + 18, gui[1] + 55 + TeamSharing.VAULT_XP.ordinal() * 22 + 10);
        ClientSide.click(screen, gui[0] + 18, gui[1] + 55 + TeamSharing.STASH.ordinal() * 22 + 10);
        ClientSide.type(screen, "Beta");
        // Enter submits the form just as the Create button does.
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);

        assertEquals(EnumSet.of(TeamSharing.RESEARCH, TeamSharing.STASH), serverTeam().orElseThrow().getSharing());
        assertTrue(ClientTeamData.sharesWithTeam(TeamSharing.STASH));
        assertFalse(ClientTeamData.sharesWithTeam(TeamSharing.VAULT_XP));
    }

    @Test
    void cancelOrEscapeSendNoTeam() {
        CreateTeamScreen screen = ClientSide.open(new CreateTeamScreen());
        ClientSide.type(screen, "Gamma");
        // Cancel sends nothing, so neither the server nor the client holds a team.
        ClientSide.click(screen, ClientSide.buttons(screen).get(0));
        assertTrue(serverTeam().isEmpty());
        assertFalse(ClientTeamData.isInTeam());

        CreateTeamScreen again = ClientSide.open(new CreateTeamScreen());
        ClientSide.type(again, "Gamma");
        // Escape likewise closes the screen without sending the typed team.
        again.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertTrue(serverTeam().isEmpty());
        assertFalse(ClientSide.mc().f_91080_ instanceof CreateTeamScreen);
    }
}
