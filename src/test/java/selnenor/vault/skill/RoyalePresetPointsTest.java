/*
 * Checks that applying a skill preset through ServerboundSelectPresetMessage spends skill points
 * on the server, and that after one tick VaultBarOverlay shows the same unspent count. The player
 * starts with 20 points. The finally block gives the player copies of the configured ability and
 * talent trees and resets the points.
 */
package selnenor.vault.skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.network.message.ServerboundSelectPresetMessage;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerTalentsData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Royale skill preset (Tommy's draft): the points it spends reach the client. */
class RoyalePresetPointsTest {

    @Test
    void presetSyncsPointsLeft() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
        stats.resetSkillPoints(player);
        stats.addSkillPoints(player, 20);
        try {
            NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
            // The map names the picks the preset asks for, each at level 1, and the handler runs
            // directly with the player as sender.
            ServerboundSelectPresetMessage.handle(new ServerboundSelectPresetMessage("Nucleus",
                    Map.of("Dash_Base", 1, "Stoneskin", 1), 0), () -> context);
            // The tick lets the server push the new point count to the client before the overlay
            // value is read.
            TestHost.get().tick();
            int left = stats.getVaultStats(player).getUnspentSkillPoints();
            // This only shows that some points were spent, not how many.
            assertTrue(left < 20, "the preset spent points");
            assertEquals(left, VaultBarOverlay.unspentSkillPoints, "client shows the points left");
        } finally {
            PlayerAbilitiesData.get(player.m_183503_()).setAbilities(player, (AbilityTree) ModConfigs.ABILITIES.get().orElseThrow().copy());
            PlayerTalentsData.get(player.m_183503_()).setTalents(player, (TalentTree) ModConfigs.TALENTS.get().orElseThrow().copy());
            stats.resetSkillPoints(player);
        }
    }
}
