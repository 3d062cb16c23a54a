/*
 * Builds a level 20 sword and runs m_41682_ on it in MAIN_HAND, then checks that the stack left in
 * hand is IDENTIFIED. It then sets Drip level 3 and adds a Legendary ward seal deal straight onto
 * that stack. The tooltip from m_41651_ is turned into plain strings. One line must start with the
 * Drip prefix, and two exact lines must name the bribe and its indented effect.
 */
package selnenor.vault.gear;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.drip.DripLevel;
import selnenor.vault.gear.modification.GearSealDeals;
import selnenor.vault.init.ModItems;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 21/46/24: an identified gear piece's tooltip shows its Drip level and the seal deals bought from Mr Greedy. */
class GearTooltipBlocksTest {

    @Test
    void gearTooltipShowsDripAndSealDeals() {
        ServerPlayer player = TestHost.get().getPlayer();
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        data.setItemLevel(20);
        data.write(sword);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        sword.m_41682_(player.f_19853_, player, InteractionHand.MAIN_HAND);
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // The state is checked first, so a failed identification shows up here and not as missing
        // tooltip lines later.
        assertEquals(VaultGearState.IDENTIFIED, VaultGearData.read(held).getState());

        DripLevel.set(held, 3);
        GearSealDeals.addLegendaryWard(held);
        List<String> lines = held.m_41651_(player, TooltipFlag.Default.NORMAL).stream().map(Component::getString).toList();
        // Only the "Drip +3: " prefix is fixed, so the text after the colon can change without
        // failing the test. lines.toString() is the failure message, so a failure prints every
        // tooltip line.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("Drip +3: ")), lines.toString());
        assertTrue(lines.contains("Bribed by Mr Greedy") && lines.contains("  Next seal skips Legendary affixes"), lines.toString());
    }
}
