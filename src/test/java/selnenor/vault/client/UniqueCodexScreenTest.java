/*
 * Checks that the codex item brings up a UniqueCodexScreen on the shared ClientSide client and
 * that its arrow buttons change the active page. Each test starts with no screen open and the
 * local player joined, and ends by closing the screen and leaving, so no book is left open for the
 * next test. The second test swaps ModConfigs.UNIQUE_CODEX for a config parsed from JSON built in
 * place and puts the shipped config back in a finally block.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.screen.UniqueCodexScreen;
import selnenor.vault.config.Config;
import selnenor.vault.config.UniqueCodexConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;

import java.util.Comparator;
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
        // Any screen an earlier test left open is closed before the local player joins.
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
        // The item call must leave the book as the client's current screen; assertInstanceOf
        // checks that and returns it already cast.
        UniqueCodexScreen book = assertInstanceOf(UniqueCodexScreen.class, ClientSide.mc().f_91080_);
        // The book is drawn before its elements are listed, here and after each page turn in the
        // next test.
        ClientSide.draw(book);
        // On the first page only Next is shown.
        List<ButtonElement> arrows = ClientSide.elements(book, ButtonElement.class);
        assertEquals(1, arrows.size());

        assertEquals(0, book.getActivePage());
        // Pages count from zero, so clicking Next must be handled and move the book from page 0 to
        // page 1.
        assertTrue(ClientSide.click(book, arrows.get(0)));
        assertEquals(1, book.getActivePage());
    }

    @Test
    void everySpreadOfALongIndexCanBeTurnedTo() {
        // Four slot types of fourteen uniques each fill a column, so the index runs over three spreads.
        StringBuilder index = new StringBuilder();
        for (String slot : List.of("HEAD", "CHEST", "LEGS", "FEET")) {
            // Only the first key gets no leading comma, so for HEAD the body starts
            // "HEAD":["the_vault:head0",...,"the_vault:head13"].
            index.append(index.length() == 0 ? "\"" : ",\"").append(slot).append("\":[");
            for (int i = 0; i < 14; i++) {
                index.append(i == 0 ? "" : ",").append("\"the_vault:").append(slot.toLowerCase()).append(i).append('"');
            }
            index.append(']');
        }
        UniqueCodexConfig shipped = ModConfigs.UNIQUE_CODEX;
        // The parsed config has an empty pages list, so the spreads hold only the index.
        ModConfigs.UNIQUE_CODEX = Config.GSON.fromJson("{\"introduction\":{\"index\":{" + index + "}},\"pages\":[]}", UniqueCodexConfig.class);
        try {
            UniqueCodexScreen book = ClientSide.open(new UniqueCodexScreen());
            // Two turns move from page 0 to page 2, and the book is redrawn after each so the next
            // lookup finds the new arrows.
            for (int page = 1; page <= 2; page++) {
                // Next is the arrow on the right.
                ClientSide.click(book, ClientSide.elements(book, ButtonElement.class).stream()
                        .max(Comparator.comparingInt(ButtonElement::x)).orElseThrow());
                ClientSide.draw(book);
            }
            assertEquals(2, book.getActivePage());
            // The first FEET entry, lowercased as it was built, must appear on this last spread.
            assertTrue(ClientSide.elements(book, LabelElement.class).stream().anyMatch(label -> label.get().getString().equals("- feet0")));
            // The last spread shows only Previous.
            assertEquals(1, ClientSide.elements(book, ButtonElement.class).size());
        } finally {
            // Restored even when an assertion fails, so later tests see the shipped codex.
            ModConfigs.UNIQUE_CODEX = shipped;
        }
    }
}
