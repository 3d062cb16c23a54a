package selnenor.vault.config;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.curios.VaultCuriosSlots;
import selnenor.vault.item.gear.TrinketItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A shipped trinket other than bounce is named, has uses, and acts while worn; a registered dice can be worn. */
class TrinketDefaultsTest {

    @Test
    void aWornCombinedTrinketActsThroughItsParts() {
        ServerPlayer player = TestHost.get().getPlayer();
        ItemStack burger = TrinketItem.createRandomTrinket(TrinketEffectRegistry.getEffect(VaultMod.id("healing_burger")));
        assertEquals("Healing Burger", TrinketEffectRegistry.getEffect(VaultMod.id("healing_burger")).getTrinketConfig().getName());
        // Curios ticks a worn trinket through its item, as it does each player tick.
        SlotContext slot = new SlotContext(VaultCuriosSlots.BLUE_TRINKET, player, 0, false, true);
        TrinketItem item = (TrinketItem) ModItems.TRINKET;
        double health = player.m_21133_(Attributes.f_22276_);
        item.curioTick(slot, burger);
        assertEquals(health + 4.0, player.m_21133_(Attributes.f_22276_));
        item.onUnequip(slot, ItemStack.f_41583_, burger);
        assertEquals(health, player.m_21133_(Attributes.f_22276_));
        // The registered dice is worn in a trinket slot too.
        assertTrue(item.canEquip(slot, TrinketItem.createRandomTrinket(TrinketEffectRegistry.getEffect(VaultMod.id("the_dice")))));
    }
}
