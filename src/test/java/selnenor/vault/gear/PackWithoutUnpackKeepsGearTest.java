/*
 * Runs the /the_vault modify gear pack and unpack commands through TestHost on a sword held in
 * MAIN_HAND. One test runs pack alone on a level 20 sword and checks that the level survives. The
 * other runs unpack then pack on a level 35 sword with a 2.5 attack damage prefix and checks the
 * level and that prefix value. Each test saves the stack that was in MAIN_HAND and puts it back in
 * finally, so a failed assertion still leaves the hand as it was.
 */
package selnenor.vault.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import selnenor.vault.TestHost;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Each test saves and restores MAIN_HAND itself, so the two tests do not depend on the order they
 * run in.
 */
class PackWithoutUnpackKeepsGearTest {

    /** Running pack on gear that was never unpacked leaves its gear data as it was. */
    @Test
    void packOnGearNeverUnpackedKeepsItsData() {
        ServerPlayer player = TestHost.get().getPlayer();
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        data.setItemLevel(20);
        data.write(sword);
        ItemStack before = player.m_21120_(InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        try {
            TestHost.run("/the_vault modify gear pack");
            // The data is read from the stack in MAIN_HAND after the command and not from the
            // sword variable, so the result is whatever the command left in hand.
            assertEquals(20, VaultGearData.read(player.m_21120_(InteractionHand.MAIN_HAND)).getItemLevel());
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, before);
        }
    }

    /** Unpack then pack gives the gear back whole: its level and affixes stay. */
    @Test
    void unpackThenPackKeepsLevelAndAffixes() {
        ServerPlayer player = TestHost.get().getPlayer();
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        data.setItemLevel(35);
        // The 2.5 value is compared exactly after the round trip, so pack and unpack must carry it
        // without rounding or rerolling.
        data.addModifier(VaultGearModifier.AffixType.PREFIX, new VaultGearModifier<>(ModGearAttributes.ATTACK_DAMAGE, 2.5F), true);
        data.write(sword);
        ItemStack before = player.m_21120_(InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        try {
            TestHost.run("/the_vault modify gear unpack");
            TestHost.run("/the_vault modify gear pack");
            VaultGearData packed = VaultGearData.read(player.m_21120_(InteractionHand.MAIN_HAND));
            assertEquals(35, packed.getItemLevel());
            // Only the first prefix is compared; other prefixes present after pack would not fail
            // this test.
            assertEquals(2.5F, packed.getModifiers(VaultGearModifier.AffixType.PREFIX).get(0).getValue());
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, before);
        }
    }
}
