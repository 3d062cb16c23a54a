/*
 * Checks that a spend-prestige-point quest added to the quest config advances on its own as the
 * player ticks. The test splices a quest object in front of the first entry of the quests array in
 * the config file and reloads configs with the reload command. It then has the player's quest
 * state read the new config and ticks the server 101 times. The finally block writes the original
 * file text back and reloads again.
 */
package selnenor.vault.item;

import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.QuestStatesData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Quests that follow the player on their own (here: spent prestige points) progress once the quest book is loaded. */
class QuestBookListenersTest {

    @Test
    void aLoadedSpendPrestigeQuestCompletesOnThePlayersTicks() throws Exception {
        TestHost.get();
        Path file = ModConfigs.QUESTS.getConfigFile().toPath();
        String original = Files.readString(file, StandardCharsets.UTF_8);
        // The trailing comma lets this object sit before the array's existing first entry, and an
        // empty unlockedBy is what lets it start in progress.
        String quest = "{\"type\": \"spend_prestige_point\", \"id\": \"test_spend\", \"name\": \"Spend\","
                + " \"targetId\": \"the_vault:0\", \"targetProgress\": 1.0, \"unlockedBy\": \"\"},";
        try {
            // replaceFirst takes a regex, hence the escaped bracket, and only the first match gets
            // the quest.
            Files.writeString(file, original.replaceFirst("\"quests\": \\[", "\"quests\": [" + quest), StandardCharsets.UTF_8);
            TestHost.run("/the_vault client reloadcfg");
            assertTrue(ModConfigs.QUESTS.getQuestById("test_spend").isPresent());
            var player = TestHost.get().getPlayer();
            var state = QuestStatesData.get().getState(player);
            // The state takes in the new quest through getConfig, which is why in-progress is
            // checked only after this call.
            state.getConfig(player.m_183503_());
            assertTrue(state.getInProgress().contains("test_spend"));
            for (int i = 0; i < 101; i++) {
                TestHost.get().tick();
            }
            // The in-progress set is the failure message, to show where the quest stalled.
            assertTrue(state.getReadyToComplete().contains("test_spend"), state.getInProgress().toString());
        } finally {
            Files.writeString(file, original, StandardCharsets.UTF_8);
            TestHost.run("/the_vault client reloadcfg");
        }
    }
}
