/*
 * Runs m_41682_ on a blank greed trinket held in MAIN_HAND and checks the stack left there: two
 * distinct trinkets, both names in its display name, and a uses line of 7 or 8. It then treats the
 * stack as worn in red trinket slot 0. canEquip must accept it, curioTick must raise the m_21133_
 * value of Attributes.f_22276_ by 4, and onUnequip must bring that value back.
 */
package selnenor.vault.gear;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.curios.VaultCuriosSlots;
import selnenor.vault.item.gear.GreedTrinketItem;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import top.theillusivec4.curios.api.SlotContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A blank greed trinket used in hand identifies with two red trinkets and its uses, and acts worn in the red slot. */
class GreedTrinketRollTest {

    @Test
    void aUsedGreedTrinketRollsTwoRedTrinketsAndActsWorn() {
        ServerPlayer player = TestHost.get().getPlayer();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GREED_TRINKET));
        player.m_21120_(InteractionHand.MAIN_HAND).m_41682_(player.f_19853_, player, InteractionHand.MAIN_HAND);
        ItemStack trinket = player.m_21120_(InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // distinct() makes the count 2 only when the two rolled trinkets differ; a repeated
        // trinket would count as 1 and fail.
        assertEquals(2, GreedTrinketItem.getAllTrinkets(trinket).stream().distinct().count());
        String name = trinket.m_41786_().getString();
        assertTrue(name.contains("Healing Salve") && name.contains("Golden Burger"), name);
        // The pattern "Uses: [78]" accepts exactly 7 or 8, so any other number of uses fails.
        assertTrue(trinket.m_41651_(player, TooltipFlag.Default.NORMAL).stream().map(Component::getString).anyMatch(line -> line.matches("Uses: [78]")));
        SlotContext red = new SlotContext(VaultCuriosSlots.RED_TRINKET, player, 0, false, true);
        GreedTrinketItem item = (GreedTrinketItem) ModItems.GREED_TRINKET;
        assertTrue(item.canEquip(red, trinket));
        // The value is read before curioTick, so the test checks a rise of exactly 4.0 and does
        // not depend on the player's starting value.
        double health = player.m_21133_(Attributes.f_22276_);
        item.curioTick(red, trinket);
        assertEquals(health + 4.0, player.m_21133_(Attributes.f_22276_));
        // onUnequip gets the empty stack as the new item and the trinket as the one taken off.
        // Afterwards the value must equal the baseline exactly, so a bonus left behind fails.
        item.onUnequip(red, ItemStack.f_41583_, trinket);
        assertEquals(health, player.m_21133_(Attributes.f_22276_));
    }
}
