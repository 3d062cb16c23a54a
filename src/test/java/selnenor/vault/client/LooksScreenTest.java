/*
 * Joins a local player with no screen open, delivers the open-looks message to the client, and
 * checks that the client's current screen is a LooksScreen that can be drawn. The cleanup closes
 * the screen and leaves the player again.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.screen.player.looks.LooksScreen;
import selnenor.vault.network.message.ClientboundOpenLooksMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** Gui job 8: the server's open-looks message (from the customisation station) opens the Looks window on the client. */
class LooksScreenTest {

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
    void openMessageShowsTheLooksWindow() {
        ClientSide.toClient(ClientboundOpenLooksMessage.INSTANCE);
        LooksScreen screen = assertInstanceOf(LooksScreen.class, ClientSide.mc().f_91080_);
        // Drawing once makes a failure in the window's first render fail the test.
        ClientSide.draw(screen);
    }
}
