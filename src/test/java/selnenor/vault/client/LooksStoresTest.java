/*
 * Exercises two server-to-client stores through the shared test host. The server's
 * DiscoveredTitlesData for the joined player's UUID is changed and pushed with syncTo, then the
 * static ClientDiscoveredTitlesData is read back. SeenData is pushed with syncOnLogin, and
 * ClientSeenData's isNew and markSeen are checked against it. Both client stores are static, so
 * forget clears them and resets the player's server titles after every test, keeping one test's
 * state out of the next.
 */
package selnenor.vault.client;

import selnenor.vault.client.data.ClientDiscoveredTitlesData;
import selnenor.vault.client.data.ClientSeenData;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.world.data.DiscoveredTitlesData;
import selnenor.vault.world.data.SeenData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Client job 5: the looks collections the server syncs, and the "new" marks the client reports back as seen. */
class LooksStoresTest {

    /**
     * The server behind the shared client host; both server-side stores are looked up from it on
     * each call.
     */
    private static MinecraftServer server() {
        return ClientSide.host().getServer();
    }

    @AfterEach
    void forget() {
        // Resets the player's titles on the server by UUID, then clears the two static client
        // copies. Server-side seen marks are not touched here; the seen test's random key keeps
        // each run's mark distinct.
        DiscoveredTitlesData.get(server()).reset(ClientSide.player().m_142081_());
        ClientDiscoveredTitlesData.clear();
        ClientSeenData.clear();
    }

    @Test
    void discoveredTitlesAndTheChosenOneReachTheClient() {
        UUID id = ClientSide.player().m_142081_();
        DiscoveredTitlesData titles = DiscoveredTitlesData.get(server());
        // discoverTitle returns true for the first discovery of a name under an affix, and false
        // when the same affix and name come again.
        assertTrue(titles.discoverTitle(id, PlayerTitlesConfig.Affix.PREFIX, "client_test_prefix"));
        assertFalse(titles.discoverTitle(id, PlayerTitlesConfig.Affix.PREFIX, "client_test_prefix"));
        titles.setSelectedTitle(id, PlayerTitlesConfig.Affix.PREFIX, "client_test_prefix");
        // Only SUFFIX is disabled and PREFIX is never touched, so the client shows prefix enabled
        // and suffix disabled.
        titles.setTitleEnabled(id, PlayerTitlesConfig.Affix.SUFFIX, false);
        titles.syncTo(ClientSide.player());

        assertTrue(ClientDiscoveredTitlesData.hasDiscoveredPrefix("client_test_prefix"));
        // Discovery is kept per affix: a name discovered as a prefix is not a discovered suffix.
        assertFalse(ClientDiscoveredTitlesData.hasDiscoveredSuffix("client_test_prefix"));
        assertEquals("client_test_prefix", ClientDiscoveredTitlesData.getSelectedPrefix());
        assertTrue(ClientDiscoveredTitlesData.isPrefixEnabled());
        assertFalse(ClientDiscoveredTitlesData.isSuffixEnabled());

        // The client copy changes only through the next syncTo, which then carries no discovered
        // prefixes.
        titles.reset(id);
        titles.syncTo(ClientSide.player());
        assertTrue(ClientDiscoveredTitlesData.getDiscoveredPrefixes().isEmpty());
    }

    @Test
    void seenMarksGoToTheServerOnceTheClientHasItsList() {
        SeenData seen = SeenData.get(server());
        // A random suffix makes the key unknown to the server in every run.
        String key = "trail:client_test_" + UUID.randomUUID();
        // Before the server's list arrives nothing counts as new and nothing is reported.
        assertFalse(ClientSeenData.isNew(key));
        // This mark comes before the list arrives and is dropped, so the key still counts as new
        // once the list comes.
        ClientSeenData.markSeen(key);

        // syncOnLogin delivers the server's seen list; after it, hasReceived is true.
        seen.syncOnLogin(ClientSide.player());
        assertTrue(ClientSeenData.hasReceived());
        assertTrue(ClientSeenData.isNew(key));
        // A baseline key counts as already seen without any mark from the player.
        assertFalse(ClientSeenData.isNew("baseline:trinkets"));

        // Once the list has arrived, markSeen clears the client's new flag and also reaches the
        // server.
        ClientSeenData.markSeen(key);
        assertFalse(ClientSeenData.isNew(key));
        // The server kept the mark: a fresh login sync still has it.
        ClientSeenData.clear();
        seen.syncOnLogin(ClientSide.player());
        assertFalse(ClientSeenData.isNew(key));
    }
}
