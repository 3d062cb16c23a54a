package selnenor.vault.world;

import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientHistoricFavoritesData;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundAddHistoricFavoriteMessage;
import selnenor.vault.network.message.ServerboundOpenHistoricMessage;

import java.util.Set;
import java.util.UUID;

import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 17 (cmd-net-world): the runs a player pinned in their vault history are marked again when they open the
 * history on a fresh client (after a restart), not only right after pinning one.
 */
class HistoryFavoritesTest {

    @Test
    void openingTheHistoryBringsThePinnedRuns() {
        UUID run = UUID.nameUUIDFromBytes("test-pinned-run".getBytes());
        var player = TestHost.get().getPlayer();
        NetworkRegistry.setLocalSender(() -> player);
        try {
            ModNetwork.sendToServer(new ServerboundAddHistoricFavoriteMessage(run));
            ClientHistoricFavoritesData.receive(Set.of());

            ModNetwork.sendToServer(ServerboundOpenHistoricMessage.INSTANCE);
            assertTrue(ClientHistoricFavoritesData.isFavorite(run));
        } finally {
            ModNetwork.sendToServer(new ServerboundAddHistoricFavoriteMessage(run));
            NetworkRegistry.setLocalSender(null);
        }
    }
}
