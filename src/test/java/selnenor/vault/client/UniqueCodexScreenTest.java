package selnenor.vault.client;

import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.screen.UniqueCodexScreen;
import selnenor.vault.init.ModItems;

import java.util.List;

import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** Gui job 16: using the unique codex on the server opens the book on the client at its first page. */
class UniqueCodexScreenTest {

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
    void usingTheCodexOpensTheBookAtItsFirstPage() {
        ModItems.UNIQUE_CODEX.m_7203_(ClientSide.player().m_183503_(), ClientSide.player(), InteractionHand.MAIN_HAND);
        UniqueCodexScreen book = assertInstanceOf(UniqueCodexScreen.class, ClientSide.mc().f_91080_);
        ClientSide.draw(book);
        // On the first page only Next is shown.
        List<ButtonElement> arrows = ClientSide.elements(book, ButtonElement.class);
        assertEquals(1, arrows.size());

        assertEquals(0, book.getActivePage());
        assertTrue(ClientSide.click(book, arrows.get(0)));
        assertEquals(1, book.getActivePage());
    }
}
