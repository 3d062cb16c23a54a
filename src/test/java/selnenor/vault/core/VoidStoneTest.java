/*
 * Checks a void stone's life cycle: using an unidentified stone in the main hand identifies it
 * with a use count, and wearing it when a runner joins a vault records that vault on it. The stone
 * goes through the curios slot check, is put into its slot, and then a Runner for the player is
 * added to the vault's listeners. A level-50 vault from Vaults is opened around the whole test,
 * and the player leaves in finally even when an assertion fails.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.integration.curios.VaultCuriosSlots;
import selnenor.vault.item.gear.VoidStoneItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A right-clicked void stone is identified with its rarity's uses and spends one on a vault it is worn into. */
class VoidStoneTest {

    @Test
    void aRightClickedVoidStoneGetsItsUsesAndSpendsOneAVault() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("void_stone_user");
        try (Vaults run = Vaults.open(50)) {
            player.m_21008_(InteractionHand.MAIN_HAND, ModItems.VOID_STONE.defaultItem());
            player.m_21120_(InteractionHand.MAIN_HAND).m_41682_(player.f_19853_, player, InteractionHand.MAIN_HAND);
            // The hand is read again after the use call rather than reusing the default stack put
            // in before it.
            ItemStack stone = player.m_21120_(InteractionHand.MAIN_HAND);
            assertTrue(VoidStoneItem.isIdentified(stone));
            int uses = ModItems.VOID_STONE.getUses(stone);
            // The allowed range comes from the config's roll for the stone's rarity, read back
            // from its gear data.
            IntRoll roll = ModConfigs.VOID_STONE.getUsesRoll(VaultGearData.read(stone).getRarity());
            // With no roll for that rarity the stone must have exactly 10 uses; otherwise uses
            // must lie inside the roll's inclusive min and max. The message carries the actual
            // count.
            assertTrue(roll == null ? uses == 10 : uses >= roll.getMin() && uses <= roll.getMax(), "uses " + uses);

            // The slot judge must allow the stone before it is placed, so the placement below is a
            // legal one.
            assertEquals(VaultCuriosSlots.SlotVerdict.ALLOWED, VaultCuriosSlots.judge(VoidStoneItem.SLOT, stone), "the pendant slot takes it");
            IntegrationCurios.setCurioItemStack(player, stone, VoidStoneItem.SLOT, 0);
            // The runner is keyed by the player's UUID, which ties the listener to the player
            // wearing the stone.
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            // Adding the runner to the vault's listeners is the step that spends a use on the worn
            // stone.
            run.vault().get(Vault.LISTENERS).add(run.world(), run.vault(), runner);
            // The stone is read back from curios slot index 0, the same index it was set at, not
            // from the local variable.
            ItemStack worn = IntegrationCurios.getCuriosItemStacks(player).get(VoidStoneItem.SLOT).get(0).m_14418_();
            // Exactly one vault is recorded after a single join.
            assertEquals(1, ModItems.VOID_STONE.getUsedVaults(worn).size());
        } finally {
            // try-with-resources closes the vault before this runs, so the player leaves after the
            // vault world is released.
            HostPlayers.leave(player);
        }
    }
}
