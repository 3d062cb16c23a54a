package selnenor.vault.client;

import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.screen.SpectatorSelectionScreen;
import selnenor.vault.network.message.OpenSpectatorScreenMessage;

import java.util.List;

import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;

/** Gui job 12: the spectator list the server sends opens as a screen; Reload asks the server again. */
class SpectatorScreenTest {

    @AfterEach
    void close() {
        ClientSide.closeScreen();
    }

    @Test
    void serverListOpensTheScreenAndReloadBringsAFreshOne() {
        ClientSide.toClient(new OpenSpectatorScreenMessage(new ListTag()));
        SpectatorSelectionScreen first = assertInstanceOf(SpectatorSelectionScreen.class, ClientSide.mc().f_91080_);
        ClientSide.draw(first);
        List<NineSliceButtonElement<?>> buttons = ClientSide.buttons(first);
        // No vault is running, so nobody can be watched: only Reload.
        assertEquals(1, buttons.size());

        ClientSide.click(first, buttons.get(0));
        SpectatorSelectionScreen reloaded = assertInstanceOf(SpectatorSelectionScreen.class, ClientSide.mc().f_91080_);
        assertNotSame(first, reloaded);
    }
}
