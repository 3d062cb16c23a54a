/*
 * Calls StatisticsElementContainerScreen.openVaultHistory with the local player joined and checks
 * that the client's current screen is then a VaultHistoryScreen; each test starts and ends with no
 * screen open.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.screen.player.StatisticsElementContainerScreen;
import selnenor.vault.client.gui.screen.summary.VaultHistoryScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** Gui job 10 (history): the statistics tab's history button asks the server, whose answer opens the history screen. */
class VaultHistoryScreenTest {

    @BeforeEach
    void join() {
        ClientSide.closeScreen();
        ClientSide.joinLocalPlayer();
    }

    @AfterEach
    void leave() {
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
    }

    @Test
    void historyButtonOpensTheServersHistory() {
        StatisticsElementContainerScreen.openVaultHistory();
        // No tick runs between the call and the check, so the history screen must already be open
        // when the call returns.
        assertInstanceOf(VaultHistoryScreen.class, ClientSide.mc().f_91080_);
    }
}
