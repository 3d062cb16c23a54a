/*
 * Checks that opening the quest book fills ClientQuestState with a copy equal, by NBT, to the
 * state the server holds for the player.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.screen.quest.QuestOverviewElementScreen;
import selnenor.vault.quest.QuestState;
import selnenor.vault.quest.client.ClientQuestState;
import selnenor.vault.world.data.QuestStatesData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Gui job 9: opening the quest book asks the server for the player's quests; the reply fills the client's copy. */
class QuestBookScreenTest {

    /**
     * Each test starts with no screen, a joined player and an empty client state, so the null
     * check before opening shows the state came from opening the book.
     */
    @BeforeEach
    void join() {
        ClientSide.closeScreen();
        ClientSide.joinLocalPlayer();
        ClientQuestState.INSTANCE.setState(null);
    }

    @AfterEach
    void leave() {
        ClientSide.closeScreen();
        ClientQuestState.INSTANCE.setState(null);
        ClientSide.leaveLocalPlayer();
    }

    @Test
    void openingTheBookSyncsTheQuestState() {
        QuestState server = QuestStatesData.get().getState(ClientSide.player());
        QuestOverviewElementScreen book = new QuestOverviewElementScreen();
        assertNull(ClientQuestState.INSTANCE.getState());

        ClientSide.open(book);
        QuestState client = ClientQuestState.INSTANCE.getState();
        assertNotNull(client);
        // Comparing serialized NBT checks content, because the client state is a separate object
        // from the server's.
        assertEquals(server.serializeNBT(), client.serializeNBT());
        // Drawing after the sync checks that the screen renders with the filled state.
        ClientSide.draw(book);
    }
}
