/*
 * Drives a purchase through the etching table's screen from start to finish. A test kit places the
 * table and uses it as the server player. A client menu is then built from the served container's
 * id, greed tier and etching price and set as the local player's f_36096_. The served side pushes
 * its codex and the coin count before the screen is opened and drawn. Two clicks on an id matching
 * the available-offer pattern make the purchase, after which the test reads the table's etching
 * input and the player's coin count.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.EtchingApplicationTableTileEntity;
import selnenor.vault.client.gui.screen.block.EtchingApplicationTableScreen;
import selnenor.vault.container.EtchingApplicationTableContainer;
import selnenor.vault.entity.entity.GreedTraderData;
import selnenor.vault.greed.trader.GreedTraderShop;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Gui job 25: buying an etching from the table's codex (click, click again) takes the greed coins and puts the etching on the table. */
class EtchingCodexScreenTest {

    /**
     * Assigned inside the test body rather than in a before-each hook, and read again by the
     * cleanup.
     */
    private BlockTestKit kit;

    /**
     * Undoes the setup in reverse order: the server player's m_6915_ call, then the client screen
     * and local player, then the kit, and last a fresh coin sync for the kit's player.
     */
    @AfterEach
    void close() {
        ClientSide.player().m_6915_();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.clear();
        GreedTraderShop.syncCoins(kit.player());
    }

    @Test
    void codexOfferIsBoughtWithGreedCoins() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        // Slot 9 gets 64 greed coins; the last assertion subtracts the price from this same 64, so
        // the stack size and that assertion must change together.
        kit.player().m_150109_().m_6836_(9, new ItemStack(ModItems.GREED_COIN, 64));
        BlockPos pos = kit.place(ModBlocks.ETCHING_APPLICATION_TABLE);
        var local = ClientSide.joinLocalPlayer();
        kit.use(pos);
        // The server-side container found in the server player's f_36096_ after the use; its id,
        // greed tier and etching price seed the client copy so both sides start alike.
        EtchingApplicationTableContainer served = (EtchingApplicationTableContainer) kit.player().f_36096_;
        Inventory inventory = local.m_150109_();
        EtchingApplicationTableContainer menu = new EtchingApplicationTableContainer(served.f_38840_, kit.level(), pos, inventory,
                served.getGreedTier(), served.getEtchingPrice());
        // The local player's f_36096_ must point at the client copy before the syncs and the
        // screen below.
        local.f_36096_ = menu;
        // What the server tells the open table: its codex offers and the player's coin count.
        served.syncCodex(kit.player());
        GreedTraderShop.syncCoins(kit.player());
        EtchingApplicationTableScreen screen = ClientSide.open(new EtchingApplicationTableScreen(menu, inventory, new TextComponent("Etching Table")));
        ClientSide.draw(screen);

        // Two clicks are needed on an id of the form available:n:n, for example available:0:3; the
        // pattern accepts any pair of numbers, so whichever matching offer the helper finds is
        // bought.
        CanvasHits.clickMatching(screen, "available:\\d+:\\d+");
        CanvasHits.clickMatching(screen, "available:\\d+:\\d+");

        EtchingApplicationTableTileEntity table = (EtchingApplicationTableTileEntity) kit.tile(pos);
        // Slot 0 of the etching input must now hold an item, and the coin count must be 64 less
        // the served price; for example, a price of 10 leaves 54.
        assertFalse(table.getEtchingInput().m_8020_(0).m_41619_());
        assertEquals(64 - served.getEtchingPrice(), GreedTraderData.getGreedCoinCount(kit.player()));
    }
}
