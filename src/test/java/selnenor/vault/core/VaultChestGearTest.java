/*
 * Opens a level-50 run, then places wooden vault chests one at a time along x at y 120, each set
 * to the chest/wooden table, until one yields a SWORD. The sword's level is checked, and a copy is
 * used from the main hand and checked again. The test then sends scrap rules with every column
 * ticked, rolls the same chest again and expects no sword. The finally block sends the empty rule
 * set and clears the player's inventory, so neither rules nor items carry into other tests.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.scrap.ScrapFilterRules;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundScrapFilterRulesMessage;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A level-50 vault chest of the shipped table drops level-50 gear, which the player's scrap rules judge. */
class VaultChestGearTest {

    @Test
    void aVaultChestDropsLevelGearThatTheScrapRulesJudge() {
        ServerPlayer player = TestHost.get().getPlayer();
        try (Vaults run = Vaults.open(50)) {
            VaultChestTileEntity chest = null;
            ItemStack sword = ItemStack.f_41583_;
            // At most 40 chests are tried; if none yields a sword, the loop ends on the empty
            // stack and the assertions below run on it.
            for (int x = 0; x < 40 && sword.m_41619_(); x++) {
                BlockPos pos = new BlockPos(x, 120, 0);
                run.world().m_7731_(pos, ModBlocks.WOODEN_CHEST.m_49966_(), 3);
                chest = (VaultChestTileEntity) run.world().m_7702_(pos);
                chest.setVaultLootTable(VaultMod.id("chest/wooden"));
                chest.m_5856_(player);
                // swordIn returns the empty stack when no slot matches, which keeps the loop
                // going.
                sword = swordIn(chest);
            }
            assertEquals(50, VaultGearData.read(sword).getItemLevel());
            player.m_21008_(InteractionHand.MAIN_HAND, sword.m_41777_());
            player.m_21120_(InteractionHand.MAIN_HAND).m_41682_(player.f_19853_, player, InteractionHand.MAIN_HAND);
            // Read again from the hand after the use call: the state must be IDENTIFIED and the
            // level must still be 50.
            VaultGearData identified = VaultGearData.read(player.m_21120_(InteractionHand.MAIN_HAND));
            assertEquals(VaultGearState.IDENTIFIED, identified.getState());
            assertEquals(50, identified.getItemLevel());

            // The same chest rolled again with every rarity ticked: its sword is scrapped.
            ModNetwork.sendToServer(new ServerboundScrapFilterRulesMessage(ScrapFilterRules.NOTHING.withColumn(false, true).withColumn(true, true)));
            // One host tick lets the server handle the rules message before the chest is rolled
            // again.
            TestHost.get().tick();
            chest.m_6211_();
            chest.generateChestLoot(player, true);
            assertTrue(swordIn(chest).m_41619_());
            assertFalse(chest.m_7983_());
        } finally {
            // Sending NOTHING and ticking once restores the player's default rules before the
            // inventory is cleared.
            ModNetwork.sendToServer(new ServerboundScrapFilterRulesMessage(ScrapFilterRules.NOTHING));
            TestHost.get().tick();
            player.m_150109_().m_6211_();
        }
    }

    /**
     * Scans the slots in order and returns the first stack that matches ModItems.SWORD, or the
     * empty stack when no slot matches.
     */
    private static ItemStack swordIn(VaultChestTileEntity chest) {
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            if (chest.m_8020_(slot).m_150930_(ModItems.SWORD)) {
                return chest.m_8020_(slot);
            }
        }
        return ItemStack.f_41583_;
    }
}
