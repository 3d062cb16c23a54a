/*
 * Opens the black market block in a block test kit, fills the player's inventory with soul shards
 * and buys the first offer by sending the trade message for index 0. It then reads the menu the
 * player has open again and expects that offer marked sold. The shard count must drop by exactly
 * the offer's price. The kit is cleared after each test.
 */
package selnenor.vault.item;

import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.container.BlackMarketContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ShardTradeTradeMessage;
import selnenor.vault.world.data.PlayerBlackMarketData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The black market opens its menu on the player's offers, and an offer can be bought with soul shards. */
class BlackMarketTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void anOfferIsBoughtThroughTheMenu() {
        kit.use(kit.place(ModBlocks.BLACK_MARKET));
        BlackMarketContainer menu = assertInstanceOf(BlackMarketContainer.class, kit.player().f_36096_);
        PlayerBlackMarketData.Trade offer = menu.getMarket().getTrades().get(0);
        // Slots 9 to 35 get 64 shards each, 27 stacks or 1728 shards, so the price is covered
        // without touching the first nine slots.
        for (int slot = 9; slot < 36; slot++) {
            kit.player().m_150109_().m_6836_(slot, new ItemStack(ModItems.SOUL_SHARD, 64));
        }
        int before = kit.count(ModItems.SOUL_SHARD);
        assertTrue(offer.getPrice() > 0);

        // Index 0 matches the offer read above, so its price is the one the count is checked
        // against.
        ModNetwork.sendToServer(new ShardTradeTradeMessage(0));

        // The open menu is read again after the trade instead of reusing the earlier one, and must
        // still be a black market menu.
        BlackMarketContainer reopened = assertInstanceOf(BlackMarketContainer.class, kit.player().f_36096_);
        assertTrue(reopened.getMarket().getTrades().get(0).isSold());
        assertEquals(before - offer.getPrice(), kit.count(ModItems.SOUL_SHARD));
    }
}
