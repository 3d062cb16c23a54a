/*
 * Checks that a returning player's discovered themes, unlocked companion variants and time-trial
 * best times reach the client again on login. One of each is recorded on the server for a joined
 * player, who then leaves. The three client stores are emptied, the same name joins again, and the
 * stores are read.
 */
package selnenor.vault.world;

import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientDiscoveredEntriesData;
import selnenor.vault.client.data.ClientTimeTrialData;
import selnenor.vault.client.gui.screen.block.discovery.ClientDiscoveredThemesData;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.network.message.transmog.DiscoveredEntriesMessage;
import selnenor.vault.world.data.CompanionVariantUnlockData;
import selnenor.vault.world.data.DiscoveredThemesData;
import selnenor.vault.world.data.PlayerTimeTrialData;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 28 and 30 (cmd-net-world): what a player reached in earlier sessions (discovered themes for the augment
 * station, unlocked companion variants, time-trial bests) is on their client again after they log back in.
 */
class DiscoveryLoginSyncTest {

    @Test
    void aReturningPlayersClientGetsTheirThemesVariantsAndTrialBests() {
        MinecraftServer server = TestHost.get().getServer();
        ServerPlayer first = HostPlayers.join("Returner");
        // The id is kept to write the server data and to clean up later. The test relies on a
        // second join under the same name having the same id.
        UUID id = first.m_142081_();
        DiscoveredThemesData.get(server).discoverTheme(id, "test_theme");
        CompanionVariantUnlockData.get(server).unlock(id, "test_variant");
        // 1234 is the value the client must report back for this trial.
        PlayerTimeTrialData.get(server).updateBestTime(id, "test_trial", 1234);
        HostPlayers.leave(first);

        // A fresh client, as after a restart of the game.
        ClientDiscoveredThemesData.receiveUpdate(Set.of());
        // Companion variants go through the general discovered-entries message, typed as companion
        // variants, with an empty set.
        ClientDiscoveredEntriesData.receiveMessage(new DiscoveredEntriesMessage(DiscoveredEntriesMessage.Type.COMPANION_VARIANTS, Set.of()));
        ClientTimeTrialData.receiveUpdate(Map.of());

        ServerPlayer again = HostPlayers.join("Returner");
        try {
            assertTrue(ClientDiscoveredThemesData.hasDiscovered("test_theme"));
            assertTrue(ClientDiscoveredEntriesData.CompanionVariants.isUnlocked("test_variant"));
            assertEquals(1234, ClientTimeTrialData.getObjectiveTime("test_trial"));
        } finally {
            // The variant unlock is removed before the returning player leaves.
            CompanionVariantUnlockData.get(server).lock(id, "test_variant");
            HostPlayers.leave(again);
        }
    }
}
