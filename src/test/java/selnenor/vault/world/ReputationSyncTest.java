/*
 * Checks that a player's god reputation is copied into the client's statistics data both when the
 * login event fires and when a reset command changes it. The client copy is emptied first, so the
 * value it holds after the login event can only come from that sync.
 */
package selnenor.vault.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ForgeEventFactory;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientStatisticsData;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.world.data.PlayerReputationData;

/** God reputation reaches the client (charm tooltips, statistics screen) at login and when it changes. */
class ReputationSyncTest {

    @Test
    void reputationReachesTheClientAtLoginAndOnReset() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerReputationData.addReputation(player.m_142081_(), VaultGod.IDONA, 7);
        ClientStatisticsData.setReputation(Map.of());

        ForgeEventFactory.firePlayerLoggedIn(player);
        assertEquals(7, ClientStatisticsData.getReputation(VaultGod.IDONA));

        // HostPlayer is the name of the host's own player, so this resets the reputation added
        // above.
        TestHost.run("/the_vault reset god_reputations HostPlayer");
        assertEquals(0, PlayerReputationData.getReputation(player.m_142081_(), VaultGod.IDONA));
        assertEquals(0, ClientStatisticsData.getReputation(VaultGod.IDONA));
    }
}
