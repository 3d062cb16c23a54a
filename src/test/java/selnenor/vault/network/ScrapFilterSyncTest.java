package selnenor.vault.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientScrapFilterRules;
import selnenor.vault.gear.scrap.ScrapFilterRules;
import selnenor.vault.world.data.PlayerScrapFilterData;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The recycler's scrap filter a player set is kept by the server and handed back to the client on the next login. */
class ScrapFilterSyncTest {

    static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    @Test
    void storedFilterReachesTheClientOnLogin() {
        ScrapFilterRules rules = ScrapFilterRules.NOTHING.withRow(ScrapFilterRules.RARITIES.get(0), true);
        PlayerScrapFilterData data = PlayerScrapFilterData.get(TestHost.get().getServer());
        try {
            ClientScrapFilterRules.change(rules);
            assertEquals(rules, data.getRules(player().m_142081_()));

            // a new session: the client starts with nothing until the server speaks
            ClientScrapFilterRules.receive(ScrapFilterRules.NOTHING);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player()));
            assertEquals(rules, ClientScrapFilterRules.get());
        } finally {
            data.setRules(player().m_142081_(), ScrapFilterRules.NOTHING);
            ClientScrapFilterRules.receive(ScrapFilterRules.NOTHING);
        }
    }
}
