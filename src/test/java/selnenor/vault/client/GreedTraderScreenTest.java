/*
 * Runs the greed trader's screen against a live server player and a client copy of its menu. Each
 * test creates and adds a trader owned by the player, forces greed tier 1 and uses the trader, so
 * a GreedTraderContainer sits in the server player's f_36096_. A client menu built from that
 * container's id, terms, view and greedy entity id is then set on the local player. The first test
 * clicks through the intro and a two-click rethink, then checks the served view's offers and the
 * coin count. The second checks that the trader data's sync fills the client menu's offer count
 * and both costs. Each test puts the tier back and discards the trader in its finally block.
 */
package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.screen.greed.GreedTraderScreen;
import selnenor.vault.container.GreedTraderContainer;
import selnenor.vault.entity.entity.GreedTraderEntity;
import selnenor.vault.greed.house.HouseOffer;
import selnenor.vault.greed.house.HousePrices;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.PlayerGreedHouseData;
import selnenor.vault.world.data.PlayerGreedTraderData;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Gui job 35 (greed trader, the Greed House screen in the build): on a first meeting the intro plays and takes the
 * first click; then the deal rows show, and a rethink clicked twice pays its price and deals a fresh hand. The trader
 * data's sync hands an open trader menu the player's shop.
 */
class GreedTraderScreenTest {

    @Test
    void introThenRethinkClickedTwicePaysAndDealsAFreshHand() throws InterruptedException {
        Screens.clientSetup();
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel level = TestHost.get().getServer().m_129783_();
        GreedTraderEntity trader = ModEntities.GREED_TRADER.m_20615_(level);
        trader.m_6027_(player.m_20185_() + 1.0, player.m_20186_(), player.m_20189_());
        level.m_7967_(trader);
        trader.setOwnerUuid(player.m_142081_());
        // The tier is saved before forcing 1 so the finally block can restore whatever the shared
        // host player had.
        int tierBefore = PlayerGreedTreeData.get(level).getGreedTier(player);
        PlayerGreedTreeData.get(level).setGreedTier(player, 1);
        // Clearing the met flag is what makes the view's notice read firstMeeting, which the intro
        // assertions below depend on.
        PlayerGreedHouseData.get(player).setMet(player.m_142081_(), false);
        try {
            // Eight stacks of 64 give 512 coins, the base the last assertion subtracts the rethink
            // price from.
            for (int i = 0; i < 8; i++) {
                player.m_150109_().m_36054_(new ItemStack(ModItems.GREED_COIN, 64));
            }
            trader.m_6096_(player, InteractionHand.MAIN_HAND);
            GreedTraderContainer served = (GreedTraderContainer) player.f_36096_;
            LocalPlayer local = Screens.joinLocalPlayer();
            GreedTraderContainer menu = new GreedTraderContainer(served.f_38840_, local.m_150109_(), served.getTerms(),
                    served.getView(), served.getGreedyEntityId());
            local.f_36096_ = menu;
            GreedTraderScreen screen = Screens.open(new GreedTraderScreen(menu, local.m_150109_(), new TextComponent("Mr Greedy")));
            assertEquals("firstMeeting", menu.getView().notice());
            // While the intro plays the screen reports no clickable ids.
            assertEquals(List.of(), Screens.ids(screen), "the intro covers the deals");

            // Two clicks at (10, 10) with button 0 get past the intro before the deal rows are
            // checked.
            screen.m_6375_(10, 10, 0);
            screen.m_6375_(10, 10, 0);
            Thread.sleep(700); // the spark and rethink rows reveal after the deals
            // A draw after the wait, with the mouse at (-1, -1) off every row, lets the ids be
            // read again.
            screen.m_6305_(new PoseStack(), -1, -1, 0F);
            assertTrue(Screens.ids(screen).containsAll(List.of("choice:0", "choice:rethink")));

            // The hand is copied and the price computed before any click, so both reflect the
            // state before the rethink; the price depends on the view's rethink count and
            // discount.
            List<HouseOffer> hand = List.copyOf(served.getView().offers());
            int price = HousePrices.rethink(served.getTerms().tuning(), served.getView().rethinks(), served.getView().discount());
            Screens.click(screen, "choice:rethink");
            // After one click the served offers must still equal the saved hand.
            assertEquals(hand, served.getView().offers(), "the first click only arms the rethink");
            Screens.click(screen, "choice:rethink");

            assertNotEquals(hand, served.getView().offers());
            // 512 coins less the price computed earlier; for example, a price of 32 leaves 480.
            assertEquals(512 - price, player.m_150109_().m_18947_(ModItems.GREED_COIN));
        } finally {
            // Restores the shared host whether or not the test passed: the m_6915_ call, an
            // emptied inventory, the client left, the trader's m_146870_ call and the saved tier.
            player.m_6915_();
            player.m_150109_().m_6211_();
            Screens.leave();
            trader.m_146870_();
            PlayerGreedTreeData.get(level).setGreedTier(player, tierBefore);
        }
    }

    @Test
    void theTraderDataSyncFillsTheOpenMenusShop() {
        Screens.clientSetup();
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel level = TestHost.get().getServer().m_129783_();
        GreedTraderEntity trader = ModEntities.GREED_TRADER.m_20615_(level);
        trader.m_6027_(player.m_20185_() + 1.0, player.m_20186_(), player.m_20189_());
        level.m_7967_(trader);
        trader.setOwnerUuid(player.m_142081_());
        int tierBefore = PlayerGreedTreeData.get(level).getGreedTier(player);
        PlayerGreedTreeData.get(level).setGreedTier(player, 1);
        try {
            trader.m_6096_(player, InteractionHand.MAIN_HAND);
            GreedTraderContainer served = (GreedTraderContainer) player.f_36096_;
            LocalPlayer local = Screens.joinLocalPlayer();
            GreedTraderContainer menu = new GreedTraderContainer(served.f_38840_, local.m_150109_(), served.getTerms(),
                    served.getView(), served.getGreedyEntityId());
            local.f_36096_ = menu;

            // The expected values come from the same trader data the sync reads, with the player's
            // current greed tier and vault level, so the client menu must match them exactly after
            // syncToClient.
            PlayerGreedTraderData data = PlayerGreedTraderData.get(level);
            data.syncToClient(player);
            int tier = PlayerGreedTreeData.get(level).getGreedTier(player);
            int vaultLevel = PlayerVaultStatsData.get(level).getVaultStats(player).getVaultLevel();
            assertEquals(data.getOffers(player.m_142081_(), tier, vaultLevel).size(), menu.getOffers().size());
            assertEquals(data.getResetCost(player.m_142081_()), menu.getResetCost());
            assertEquals(data.getQuestRerollCost(player.m_142081_()), menu.getQuestRerollCost());
        } finally {
            player.m_6915_();
            Screens.leave();
            trader.m_146870_();
            PlayerGreedTreeData.get(level).setGreedTier(player, tierBefore);
        }
    }
}
