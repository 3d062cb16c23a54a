/*
 * Checks that quests on a fresh quest state can take progress. The first test resets quests with
 * the admin command, then either sends a progress message or runs the progress command, and
 * expects the welcome quest to be ready to complete each time. The second test swaps in a config
 * with one task quest and resets the state. It restores both the shipped config and the saved
 * state NBT afterward.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.config.Config;
import selnenor.vault.config.quest.QuestConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.quest.QuestProgressMessage;
import selnenor.vault.quest.QuestState;
import selnenor.vault.world.data.QuestStatesData;

import net.minecraft.nbt.CompoundTag;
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
        // The tick after the message gives the server its turn to handle it before the check.
        TestHost.get().tick();
        assertTrue(QuestStatesData.get().getState(player.m_142081_()).getReadyToComplete().contains("welcome_quest"));

        TestHost.run("/the_vault admin quest reset");
        String out = TestHost.run("/the_vault admin quest progress 1");
        // The command's output is the failure message, so an error is shown if one appears.
        assertFalse(out.contains("unexpected error"), out);
        assertTrue(QuestStatesData.get().getState(player.m_142081_()).getReadyToComplete().contains("welcome_quest"));
    }

    @Test
    void markingAsReadTicksOffOnlyAReadAndTickQuest() {
        ServerPlayer player = TestHost.get().getPlayer();
        QuestConfig shipped = ModConfigs.QUESTS;
        QuestState state = QuestStatesData.get().getState(player);
        // The state is saved as NBT first so the reset below can be undone in finally.
        CompoundTag saved = state.serializeNBT();
        // Single quotes keep the JSON readable and are turned into double quotes before Gson
        // parses it.
        ModConfigs.QUESTS = Config.GSON.fromJson(("{'quests':[{'type':'task','id':'horde_quest','name':'Horde','targetProgress':1.0,"
                + "'unlockedBy':'','tasks':[]}],'chapters':[]}").replace('\'', '"'), QuestConfig.class);
        try {
            state.reset();
            state.getConfig(player.m_183503_());
            ModNetwork.sendToServer(new QuestProgressMessage("horde_quest"));
            TestHost.get().tick();
            // Unlike the welcome quest above, this task quest must stay in progress after the same
            // message, not become ready to complete.
            assertTrue(state.getInProgress().contains("horde_quest"));
        } finally {
            ModConfigs.QUESTS = shipped;
            state.deserializeNBT(saved);
        }
    }
}
