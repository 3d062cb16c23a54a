/*
 * Checks that claiming a quest pays the vault exp and skill points its reward names. The quest
 * config file on disk is rewritten so that zero rewards become 500 exp and 1 skill point, then
 * reloaded by command and the quests are reset. The quest is then progressed and completed through
 * the same network messages the client sends, with a server tick after each so they are handled.
 * The finally block puts back the level, the quest state and the original file, then reloads
 * again.
 */
package selnenor.vault.world;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.quest.QuestCompleteMessage;
import selnenor.vault.network.message.quest.QuestProgressMessage;
import selnenor.vault.quest.QuestState;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.QuestStatesData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Claiming a quest whose reward holds vault exp and skill points raises the player's by them. */
class QuestRewardTest {

    @Test
    void aClaimedQuestPaysItsVaultExpAndSkillPoints() throws Exception {
        ServerPlayer player = TestHost.get().getPlayer();
        Path file = ModConfigs.QUESTS.getConfigFile().toPath();
        String original = Files.readString(file, StandardCharsets.UTF_8);
        PlayerVaultStatsData data = PlayerVaultStatsData.get(player.m_183503_());
        // The level and the serialized quest state are captured first so the finally block can put
        // them back.
        int level = data.getVaultStats(player).getVaultLevel();
        QuestState state = QuestStatesData.get().getState(player);
        CompoundTag saved = state.serializeNBT();
        try {
            // String.replace changes every matching reward in the file, not only the one belonging
            // to welcome_quest.
            Files.writeString(file, original.replace("\"vaultExp\": 0", "\"vaultExp\": 500")
                    .replace("\"skillPoints\": 0", "\"skillPoints\": 1"), StandardCharsets.UTF_8);
            TestHost.run("/the_vault client reloadcfg");
            TestHost.run("/the_vault admin quest reset");
            data.setVaultLevel(player, 50);
            PlayerVaultStats stats = data.getVaultStats(player);
            // Skill points are read after the level is set, so the expected gain of one is
            // measured only from the claim.
            int points = stats.getUnspentSkillPoints();
            ModNetwork.sendToServer(new QuestProgressMessage("welcome_quest"));
            TestHost.get().tick();
            ModNetwork.sendToServer(new QuestCompleteMessage("welcome_quest"));
            TestHost.get().tick();
            assertEquals(500, stats.getExp());
            assertEquals(points + 1, stats.getUnspentSkillPoints());
        } finally {
            data.setVaultLevel(player, level);
            state.deserializeNBT(saved);
            Files.writeString(file, original, StandardCharsets.UTF_8);
            TestHost.run("/the_vault client reloadcfg");
        }
    }
}
