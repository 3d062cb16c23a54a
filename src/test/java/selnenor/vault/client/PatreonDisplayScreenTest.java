/*
 * Opens the supporter display settings screen for a joined player whose server record has a null
 * first value and both flags off, synced to the client. After each click on the two ButtonElement
 * toggles, PlayerPatreonDisplayData is read on the server at once, with no tick in between.
 * Cleanup resets the server record, clears the client's static copy, closes the screen and leaves
 * the world.
 */
package selnenor.vault.client;

import selnenor.vault.client.data.ClientPatreonDisplayData;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.screen.PatreonDisplaySettingsScreen;
import selnenor.vault.world.data.PlayerPatreonDisplayData;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gui job 4: supporter display settings are sent to the server the moment a toggle is clicked. */
class PatreonDisplayScreenTest {

    /**
     * Server-side store from the host, looked up once per test in join.
     */
    private PlayerPatreonDisplayData data;
    private UUID id;

    @BeforeEach
    void join() {
        ClientSide.joinLocalPlayer();
        data = PlayerPatreonDisplayData.get(ClientSide.host().getServer());
        id = ClientSide.player().m_142081_();
        // A null first value and both flags false give every test a known start, and syncTo gives
        // the client the same values.
        data.setDisplaySettings(id, new PlayerPatreonDisplayData.PatreonDisplay(null, false, false));
        data.syncTo(ClientSide.player());
    }

    @AfterEach
    void leave() {
        data.setDisplaySettings(id, new PlayerPatreonDisplayData.PatreonDisplay(null, false, false));
        // The client copy is static; nulling it keeps one test's sync out of the next.
        ClientPatreonDisplayData.data = null;
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
    }

    @Test
    void togglesAreStoredOnTheServerAtOnce() {
        PatreonDisplaySettingsScreen screen = ClientSide.open(new PatreonDisplaySettingsScreen());
        List<ButtonElement> toggles = ClientSide.elements(screen, ButtonElement.class);
        // Exactly two toggles. By the checks below, the first controls colour and the second
        // controls the emblem.
        assertEquals(2, toggles.size());

        ClientSide.click(screen, toggles.get(0));
        assertTrue(data.getDisplaySettings(id).isColourEnabled());
        assertFalse(data.getDisplaySettings(id).isEmblemEnabled());

        // Emblem on, then colour back off, ends with colour off and emblem on.
        ClientSide.click(screen, toggles.get(1));
        ClientSide.click(screen, toggles.get(0));
        assertFalse(data.getDisplaySettings(id).isColourEnabled());
        assertTrue(data.getDisplaySettings(id).isEmblemEnabled());
        // Production build: a player with no supporter tier is offered no tier to show.
        assertTrue(ClientSide.buttons(screen).isEmpty());
    }
}
