package selnenor.vault.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientDiscoveredColorsData;
import selnenor.vault.client.data.ClientSeenData;
import selnenor.vault.world.data.DiscoveredColorsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ForgeEventFactory;

/** A player who logs in gets the looks they unlocked and their seen set, so the looks screens start filled. */
class LooksLoginSyncTest {

    @Test
    void loginSendsLooksAndSeenSet() {
        ServerPlayer player = TestHost.get().getPlayer();
        boolean hadColour = DiscoveredColorsData.get(player.f_8924_).hasDiscoveredColor(player.m_142081_(), 3);
        DiscoveredColorsData.get(player.f_8924_).discoverColor(player.m_142081_(), 3);
        // The client as it is right after joining: nothing received yet.
        ClientSeenData.clear();
        ClientDiscoveredColorsData.clear();
        try {
            ForgeEventFactory.firePlayerLoggedIn(player);

            assertTrue(ClientSeenData.hasReceived());
            assertTrue(ClientDiscoveredColorsData.hasDiscoveredColor(3));
        } finally {
            if (!hadColour) {
                DiscoveredColorsData.get(player.f_8924_).reset(player.m_142081_());
            }
        }
    }
}
