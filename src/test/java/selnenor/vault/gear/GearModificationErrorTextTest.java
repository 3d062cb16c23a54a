/*
 * Builds a level 20 sword, runs m_41682_ on it in MAIN_HAND, copies the stack left in hand and
 * resets the hand, then asks GearModificationAction.check whether an amplifying focus can go on
 * that copy with the player's stock. The check's error must read exactly the English refusal, so a
 * change to its wording or its translation breaks the test.
 */
package selnenor.vault.gear;

import selnenor.vault.TestHost;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.GearModificationAction;
import selnenor.vault.init.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The artisan station's refusal of an amplifying focus on gear whose slots are all full reads in English. */
class GearModificationErrorTextTest {

    @Test
    void anAmplifyingFocusOnFullGearSaysThereAreNoOpenSlots() {
        ServerPlayer player = TestHost.get().getPlayer();
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        // The level is put on the stack with write before the stack is used, as every gear setup
        // in these tests does.
        data.setItemLevel(20);
        data.write(sword);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        sword.m_41682_(player.f_19853_, player, InteractionHand.MAIN_HAND); // identifies it
        ItemStack gear = player.m_21205_().m_41777_();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        GearModificationAction.Check check = GearModificationAction.check(player, gear,
                new ItemStack(ModItems.AMPLIFYING_FOCUS), GearModificationAction.Stock.of(player));
        // getString renders the component, so the assertion compares the resolved text and not a
        // translation key.
        assertEquals("This gear has no open modifier slots", check.error().getString());
    }
}
