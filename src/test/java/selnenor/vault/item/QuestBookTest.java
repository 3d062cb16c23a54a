package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.quest.QuestProgressMessage;
import selnenor.vault.world.data.QuestStatesData;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A player whose quest book is fresh has its open quests in progress, so ticking one off or an admin's progress counts. */
class QuestBookTest {

    @Test
    void aFreshBooksOpenQuestTakesProgress() {
        ServerPlayer player = TestHost.get().getPlayer();
        TestHost.run("/the_vault admin quest reset");
        ModNetwork.sendToServer(new QuestProgressMessage("welcome_quest"));
        TestHost.get().tick();
        assertTrue(QuestStatesData.get().getState(player.m_142081_()).getReadyToComplete().contains("welcome_quest"));

        TestHost.run("/the_vault admin quest reset");
        String out = TestHost.run("/the_vault admin quest progress 1");
        assertFalse(out.contains("unexpected error"), out);
        assertTrue(QuestStatesData.get().getState(player.m_142081_()).getReadyToComplete().contains("welcome_quest"));
    }
}
