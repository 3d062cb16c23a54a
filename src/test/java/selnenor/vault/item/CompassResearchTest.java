/*
 * Researches the Vault Compass for the shared test host's player through the research message
 * handler, after refunding one knowledge point to pay for it. It then selects a compass mode
 * through the compass message handler. Both handlers get a network context built as a
 * play-to-server message from that player. The finally block removes the research, resets
 * knowledge and restores the mode held before the test.
 */
package selnenor.vault.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.network.message.ResearchMessage;
import selnenor.vault.network.message.ServerboundCompassModeSelectMessage;
import selnenor.vault.world.data.PlayerResearchesData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.VaultPlayerCompassData;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 7: researching the Vault Compass on the research screen unlocks the compass and its target modes. */
class CompassResearchTest {

    @BeforeAll
    static void start() {
        TestHost.get();
    }

    static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    /**
     * A new context is built for each handler call, with a null first argument and the host player
     * as sender.
     */
    static NetworkEvent.Context fromPlayer() {
        return new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player());
    }

    @Test
    void researchedCompassSwitchesToItsModes() {
        VaultPlayerCompassData.CompassInfo info = VaultPlayerCompassData.get().get(player().m_142081_());
        VaultCompassMode before = info.getMode();
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(player().m_183503_());
        PlayerResearchesData researches = PlayerResearchesData.get(player().m_183503_());
        try {
            // One knowledge point is given so the research can be paid for; resetKnowledge in the
            // finally block undoes it.
            stats.refundKnowledgePoints(player(), 1);
            NetworkEvent.Context research = fromPlayer();
            ResearchMessage.handle(new ResearchMessage(CompassAccess.RESEARCH), () -> research);
            // With the research done, findLock must report no lock; its second argument is passed
            // as null.
            assertEquals(CompassAccess.Lock.NONE, CompassAccess.findLock(player(), null));

            NetworkEvent.Context select = fromPlayer();
            ServerboundCompassModeSelectMessage.handle(new ServerboundCompassModeSelectMessage(VaultCompassMode.GOD_ALTAR), () -> select);
            // The info object read before the test is expected to show the selected mode.
            assertEquals(VaultCompassMode.GOD_ALTAR, info.getMode());
        } finally {
            researches.removeResearch(player(), ModConfigs.RESEARCHES.getByName(CompassAccess.RESEARCH));
            stats.resetKnowledge(player());
            info.setMode(before);
        }
    }
}
