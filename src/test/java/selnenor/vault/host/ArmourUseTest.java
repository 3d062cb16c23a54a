/*
 * Checks on the host's player that using unidentified vault gear from the hand identifies it
 * first. For a chestplate, a second use then puts it on; for a shield, the identifying use does
 * not raise it to block. Each test ends by clearing the slot it filled, so the shared player is
 * left without them.
 */
package selnenor.vault.host;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModItems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both tests go through the same server-side use call a client's right-click reaches.
 */
class ArmourUseTest {

    /** A right-click identifies an unidentified vault chestplate in hand; the next one puts it on and empties the hand. */
    @Test
    void rightClickIdentifiesThenPutsOnAVaultChestplate() {
        ServerPlayer player = TestHost.get().getPlayer();
        ItemStack chestplate = new ItemStack(ModItems.CHESTPLATE);
        // Writing back freshly read data leaves the stack unidentified, which is the state both
        // tests start from.
        VaultGearData.read(chestplate).write(chestplate);
        player.m_21008_(InteractionHand.MAIN_HAND, chestplate);
        player.f_8941_.m_6261_(player, player.f_19853_, chestplate, InteractionHand.MAIN_HAND);
        // The identifying use leaves the chest slot empty.
        assertTrue(player.m_6844_(EquipmentSlot.CHEST).m_41619_());
        assertEquals(VaultGearState.IDENTIFIED, VaultGearData.read(player.m_21120_(InteractionHand.MAIN_HAND)).getState());
        // The stack is fetched from the hand again instead of reusing the earlier reference.
        player.f_8941_.m_6261_(player, player.f_19853_, player.m_21120_(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
        assertTrue(player.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
        assertEquals(VaultGearState.IDENTIFIED, VaultGearData.read(player.m_6844_(EquipmentSlot.CHEST)).getState());
        // The chestplate is removed so later tests on this player start unarmoured.
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
    }

    /** A right-click identifies an unidentified vault shield without raising it to block. */
    @Test
    void rightClickIdentifiesAShieldWithoutBlocking() {
        ServerPlayer player = TestHost.get().getPlayer();
        ItemStack shield = new ItemStack(ModItems.SHIELD);
        VaultGearData.read(shield).write(shield);
        player.m_21008_(InteractionHand.MAIN_HAND, shield);
        player.f_8941_.m_6261_(player, player.f_19853_, shield, InteractionHand.MAIN_HAND);
        assertEquals(VaultGearState.IDENTIFIED, VaultGearData.read(player.m_21120_(InteractionHand.MAIN_HAND)).getState());
        // The player is not using the item, so the shield was not raised.
        assertFalse(player.m_6117_());
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }
}
