package selnenor.vault.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.curios.VaultCuriosSlots;
import selnenor.vault.item.gear.TrinketItem;
import top.theillusivec4.curios.api.SlotContext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An identified trinket may be worn in a trinket slot, and in no other. */
class TrinketWearTest {

    static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    @Test
    void trinketFitsTrinketSlotsOnly() {
        ItemStack bounce = TrinketItem.createRandomTrinket(TrinketEffectRegistry.getEffect(VaultMod.id("bounce")));
        TrinketItem item = (TrinketItem) ModItems.TRINKET;
        assertTrue(item.canEquip(new SlotContext(VaultCuriosSlots.BLUE_TRINKET, player(), 0, false, true), bounce));
        assertFalse(item.canEquip(new SlotContext("vault_charm", player(), 0, false, true), bounce));

        // the vault's slot rules send a trinket to either trinket slot type, and to no other
        assertTrue(VaultCuriosSlots.fitsSlotType(bounce, VaultCuriosSlots.RED_TRINKET));
        assertFalse(VaultCuriosSlots.fitsSlotType(bounce, "vault_charm"));
    }
}
