/*
 * Checks, against the shipped configuration on the test host, that two give commands produce
 * usable items. One test runs fill_cards into an emptied inventory and requires every main slot to
 * hold a card, with the cards' groups together covering four named pools. The other gives one
 * crate each of four types, reads the loot of the first non-empty slot and clears between types,
 * then rolls a catalyst bounty crate directly. Both tests clear the shared player's inventory
 * again in finally.
 */
package selnenor.vault.config;

import selnenor.vault.TestHost;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.item.CardItem;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** With the shipped defaults, fill_cards deals cards of every pool and the reward crates hold loot. */
class ShippedDefaultsTest {

    @Test
    void fillCardsFillsTheInventoryWithCardsOfEveryPool() {
        ServerPlayer player = TestHost.get().getPlayer();
        // The loop below checks every main-inventory slot, so any slot the command leaves empty
        // fails the instanceof check.
        player.m_150109_().m_6211_();
        try {
            TestHost.run("/the_vault give fill_cards");
            Set<String> groups = new HashSet<>();
            for (ItemStack stack : player.m_150109_().f_35974_) {
                assertInstanceOf(CardItem.class, stack.m_41720_());
                groups.addAll(CardItem.getCard(stack).getGroups());
            }
            assertTrue(groups.containsAll(Set.of("Stat", "Arcane", "Evolution", "Resource")), groups.toString());
        } finally {
            player.m_150109_().m_6211_();
        }
    }

    @Test
    void royaleRuneBossChampionAndBountyCratesHoldLoot() {
        ServerPlayer player = TestHost.get().getPlayer();
        player.m_150109_().m_6211_();
        try {
            for (String type : new String[] {"ROYALE", "RUNE_BOSS", "CHAMPION", "BOUNTY"}) {
                TestHost.run("/the_vault give crate " + type + " 0");
                // The inventory is cleared before the loop and after each pass, so the first
                // non-empty slot should be the crate just given.
                ItemStack crate = player.m_150109_().f_35974_.stream().filter(stack -> !stack.m_41619_()).findFirst().orElseThrow();
                assertFalse(VaultCrateBlock.readLoot(crate).isEmpty(), type);
                player.m_150109_().m_6211_();
            }
            // The raid's catalyst crates are bounty crates of their own kind.
            ItemStack catalyst = VaultCrateBlock.withRolledBountyCrateLoot(VaultCrateBlock.getBountyCrateOfKind("catalyst", 1), player, 0);
            assertFalse(VaultCrateBlock.readLoot(catalyst).isEmpty());
        } finally {
            player.m_150109_().m_6211_();
        }
    }
}
