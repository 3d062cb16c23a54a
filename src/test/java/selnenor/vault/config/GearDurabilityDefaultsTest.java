/*
 * Identifies a fresh sword for the host player, hits it for half of m_41776_ from the player and
 * checks it now shows damage. It then puts the sword in slot 0 and applies a repair core to that
 * slot with a secondary click. The sword must be back at zero damage and the core used up. The
 * inventory is cleared afterwards.
 */
package selnenor.vault.config;

import selnenor.vault.TestHost;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Shipped gear rolls durability: a sword wears from hits and a repair core mends it. */
class GearDurabilityDefaultsTest {

    @Test
    void anIdentifiedSwordWearsAndARepairCoreMendsIt() {
        ServerPlayer player = TestHost.get().getPlayer();
        Inventory inventory = player.m_150109_();
        ItemStack sword = new ItemStack(ModItems.SWORD);
        // The sword must be identified before it carries rolled durability.
        VaultGearItem.of(sword).instantIdentify(player, sword);
        assertTrue(sword.m_41763_());
        for (int i = 0; i < sword.m_41776_() / 2; i++) {
            sword.m_41640_(player, player);
        }
        assertTrue(sword.m_41773_() > 0);
        inventory.m_6836_(0, sword);
        try {
            ItemStack core = new ItemStack(ModItems.REPAIR_CORE);
            // The call returning true shows the core acted on the slot, not just that the click
            // happened.
            assertTrue(core.m_150926_(new Slot(inventory, 0, 0, 0), ClickAction.SECONDARY, player));
            assertEquals(0, inventory.m_8020_(0).m_41773_());
            assertTrue(core.m_41619_());
        } finally {
            inventory.m_6211_();
        }
    }
}
