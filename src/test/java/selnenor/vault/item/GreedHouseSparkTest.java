/*
 * Before each test, spawns a greed trader one block from the shared player; after each test,
 * removes it and restores the greed tier saved in setUp. The owner test raises the tier to the
 * drip unlock tier, opens the house by interacting with the trader and puts an identified sword on
 * the counter. It then gives the player coins worth just under three sparks and sends the
 * spark-ten message. The stranger test checks that interacting with someone else's trader leaves
 * the inventory menu current.
 */
package selnenor.vault.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.container.GreedTraderContainer;
import selnenor.vault.entity.entity.GreedTraderEntity;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.greed.house.GreedHouse;
import selnenor.vault.greed.house.HousePrices;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundGreedHouseMessage;
import selnenor.vault.world.data.PlayerGreedTreeData;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 46 (Mr Greedy's House): the owner talks to their trader to open the house; a row of ten sparks on an identified
 * gear piece is paid spark by spark and stops at the first one the player can't afford. A stranger is turned away.
 */
class GreedHouseSparkTest {

    private ServerPlayer player;
    private ServerLevel level;
    private GreedTraderEntity trader;
    /**
     * The greed tier as it was before the test; tearDown puts it back because both tests change
     * it.
     */
    private int tierBefore;

    @BeforeEach
    void setUp() {
        player = TestHost.get().getPlayer();
        level = TestHost.get().getServer().m_129783_();
        tierBefore = PlayerGreedTreeData.get(level).getGreedTier(player);
        trader = ModEntities.GREED_TRADER.m_20615_(level);
        trader.m_6027_(player.m_20185_() + 1.0, player.m_20186_(), player.m_20189_());
        level.m_7967_(trader);
    }

    @AfterEach
    void tearDown() {
        // Only a menu other than the inventory menu is passed to m_6915_; m_6211_ is then called
        // on the inventory so the next test's coin count starts fresh.
        if (player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
        player.m_150109_().m_6211_();
        trader.m_146870_();
        PlayerGreedTreeData.get(level).setGreedTier(player, tierBefore);
    }

    /**
     * Adds up GREED_COIN counts over every inventory slot, so coins split across several stacks
     * give one total.
     */
    private int coins() {
        int n = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(ModItems.GREED_COIN)) {
                n += player.m_150109_().m_8020_(i).m_41613_();
            }
        }
        return n;
    }

    /**
     * A level-20 sword is put in the main hand and used there, which is the step that identifies
     * it. The stack is read back from the hand because the use may replace it, and the hand is
     * then emptied. The test fails here unless the state is IDENTIFIED.
     */
    private ItemStack identifiedSword() {
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        data.setItemLevel(20);
        data.write(sword);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        sword.m_41682_(level, player, InteractionHand.MAIN_HAND);
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        assertEquals(VaultGearState.IDENTIFIED, VaultGearData.read(held).getState());
        return held;
    }

    @Test
    void tenSparksStopAtTheFirstUnaffordableOne() {
        PlayerGreedTreeData.get(level).setGreedTier(player, ModConfigs.GREED_TRADER.getDripUnlockTier());
        trader.setOwnerUuid(player.m_142081_());

        trader.m_6096_(player, InteractionHand.MAIN_HAND);
        GreedTraderContainer house = assertInstanceOf(GreedTraderContainer.class, player.f_36096_);

        ItemStack sword = identifiedSword();
        house.getCounterSlot().m_5852_(sword);
        // The price of one plain spark at 0.0F, from the house config, must be above 1 so that 3 *
        // price - 1 pays for two sparks but not a third. With a price of 40, for example, the
        // player holds 119 coins; two sparks cost 80 and leave 39, which is price - 1.
        int price = HousePrices.plainSpark(ModConfigs.GREED_TRADER.getHouse(), 0.0F);
        assertTrue(price > 1);
        // Coins are added in stacks of at most 64: for 119 coins that is one stack of 64, then one
        // of 55.
        for (int left = 3 * price - 1; left > 0; left -= 64) {
            player.m_150109_().m_36054_(new ItemStack(ModItems.GREED_COIN, Math.min(64, left)));
        }
        assertEquals(3 * price - 1, coins());

        // SPARK_TEN asks for ten sparks. Payment must stop after the second spark, because the
        // price - 1 coins left cannot pay for a third.
        ModNetwork.sendToServer(new ServerboundGreedHouseMessage(GreedHouse.Action.SPARK_TEN, 0));

        assertEquals(price - 1, coins());
    }

    @Test
    void aStrangerIsTurnedAway() {
        PlayerGreedTreeData.get(level).setGreedTier(player, ModConfigs.GREED_TRADER.getDripUnlockTier());
        // A random UUID as owner makes the player a stranger, so after the interaction f_36096_
        // must still be the inventory menu f_36095_.
        trader.setOwnerUuid(java.util.UUID.randomUUID());

        trader.m_6096_(player, InteractionHand.MAIN_HAND);

        assertSame(player.f_36095_, player.f_36096_);
    }
}
