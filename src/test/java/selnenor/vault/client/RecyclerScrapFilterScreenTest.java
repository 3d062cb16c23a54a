package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.data.ClientScrapFilterRules;
import selnenor.vault.client.gui.screen.block.recycler.VaultRecyclerScreen;
import selnenor.vault.container.VaultRecyclerContainer;
import selnenor.vault.gear.scrap.ScrapFilterRules;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.network.message.ClientboundScrapFilterRulesMessage;
import selnenor.vault.world.data.PlayerScrapFilterData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gui job 27: ticking a box of the recycler's scrap filter stores the rule on the server; the row label ticks both. */
class RecyclerScrapFilterScreenTest {

    private BlockTestKit kit;
    private PlayerScrapFilterData data;
    private UUID id;
    private VaultRecyclerScreen screen;

    @BeforeEach
    void open() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        data = PlayerScrapFilterData.get(ClientSide.host().getServer());
        id = ClientSide.player().m_142081_();
        data.setRules(id, ScrapFilterRules.NOTHING);
        ClientSide.toClient(new ClientboundScrapFilterRulesMessage(ScrapFilterRules.NOTHING));
        BlockPos pos = kit.place(ModBlocks.VAULT_RECYCLER);
        kit.use(pos);
        Inventory inventory = ClientSide.joinLocalPlayer().m_150109_();
        VaultRecyclerContainer menu = new VaultRecyclerContainer(ClientSide.player().f_36096_.f_38840_, ClientSide.mc().f_91073_, pos, inventory);
        screen = ClientSide.open(new VaultRecyclerScreen(menu, inventory, new TextComponent("Vault Recycler")));
    }

    @AfterEach
    void close() {
        data.setRules(id, ScrapFilterRules.NOTHING);
        ClientSide.toClient(new ClientboundScrapFilterRulesMessage(ScrapFilterRules.NOTHING));
        ClientSide.player().m_6915_();
        kit.clear();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
    }

    /** Clicks a point of the window (relative to its top-left corner), then draws the next frame. */
    private void clickWindow(double x, double y) {
        ClientSide.click(screen, screen.getGuiLeft() + x, screen.getGuiTop() + y);
        ClientSide.draw(screen);
    }

    @Test
    void boxAndRowClicksChangeTheServersRules() {
        var first = ScrapFilterRules.RARITIES.get(0);
        // The filter panel sits 178 right of the window; its grid 6 / 18 inside; the first row's
        // Normal box is centred at 178 + 6 + 48 + 24 + 4.5, 18 + 14 + 4.5.
        clickWindow(260.5, 36.5);
        assertTrue(data.getRules(id).scraps(first, false));
        assertFalse(data.getRules(id).scraps(first, true));

        clickWindow(260.5, 36.5);
        assertEquals(ScrapFilterRules.NOTHING, data.getRules(id));

        // The row label ticks both boxes of the rarity.
        clickWindow(178 + 6 + 20, 36.5);
        assertTrue(data.getRules(id).scrapsWholeRow(first));
        assertEquals(data.getRules(id), ClientScrapFilterRules.get());
    }
}
