/*
 * Drives the admin quest commands through the shared test host and checks the quest book on the
 * client, read from ClientQuestState, after each one. The player's quest state is saved as NBT
 * first and put back in the finally block, so other tests keep the progress they started with.
 * Only the last quest in the config list is used.
 */
package selnenor.vault.command;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.quest.QuestState;
import selnenor.vault.quest.base.Quest;
import selnenor.vault.quest.client.ClientQuestState;
import selnenor.vault.world.data.QuestStatesData;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 5: admin quest progress_to and reset change the quest state; the quest book on the client follows, as quest messages do. */
class AdminQuestSyncTest {

    @Test
    void questCommandsReachClient() {
        ServerPlayer player = TestHost.get().getPlayer();
        QuestState state = QuestStatesData.get().getState(player);
        CompoundTag saved = state.serializeNBT();
        List<Quest> quests = state.getConfig(player.m_183503_()).getQuests();
        // The last configured quest is the progress_to target; with an empty quest list the index
        // would be -1 and this line would throw before the try block.
        Quest last = quests.get(quests.size() - 1);
        try {
            // Resetting first means the progress_to below starts from a clean book whatever the
            // saved state held.
            TestHost.run("/the_vault admin quest reset"); // an earlier run may have completed it
            String out = TestHost.run("/the_vault admin quest progress_to " + last.getId());
            assertTrue(out.contains("Advanced quest progression"), out);
            assertTrue(ClientQuestState.INSTANCE.getState().getInProgress().contains(last.getId()), "client sees the quest in progress");
            TestHost.run("/the_vault admin quest reset");
            QuestState client = ClientQuestState.INSTANCE.getState();
            // After the reset the quest must be neither in progress nor completed on the client.
            assertFalse(client.getInProgress().contains(last.getId()) || client.getCompleted().contains(last.getId()),
                    "client sees the reset");
        } finally {
            // Restores the saved NBT even when an assertion failed.
            state.deserializeNBT(saved);
        }
    }
}
