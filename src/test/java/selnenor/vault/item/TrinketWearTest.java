/*
 * Checks a trinket stack against slot rules in two layers: the item's own canEquip with a Curios
 * SlotContext, and the vault's fitsSlotType. Each layer accepts a trinket slot and rejects the
 * charm slot. A second test gives trinkets by command and snapshots each trinket's getTrinket
 * result across slots 0 to 35. It then advances the host four ticks, expects the same list, and
 * clears those slots in a finally block. trinketSlots and effects share one scan, so the snapshot
 * lists effects in slot order.
 */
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

import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An identified trinket may be worn in a trinket slot, and in no other. */
class TrinketWearTest {

    /**
     * Every call asks TestHost for its player, so all helpers here act on the one shared host
     * player.
     */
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

    // Identified trinkets in the inventory keep their effects from tick to tick.
    @Test
    void identifiedTrinketsKeepTheirEffects() {
        TestHost.run("/the_vault give all_trinkets");
        try {
            List<Optional<?>> given = effects();
            for (int tick = 0; tick < 4; tick++) {
                TestHost.get().tick();
            }
            // More than one trinket must have been found, so an empty scan cannot pass the
            // equality check with two empty lists.
            assertTrue(given.size() > 1);
            assertEquals(given, effects());
        } finally {
            // Runs even when an assertion fails, so the given trinkets do not stay in the shared
            // player's slots for later tests.
            trinketSlots().forEach(slot -> player().m_150109_().m_6836_(slot, ItemStack.f_41583_));
        }
    }

    private static IntStream trinketSlots() {
        return IntStream.range(0, 36).filter(slot -> player().m_150109_().m_8020_(slot).m_41720_() instanceof TrinketItem);
    }

    private static List<Optional<?>> effects() {
        return trinketSlots().<Optional<?>>mapToObj(slot -> TrinketItem.getTrinket(player().m_150109_().m_8020_(slot))).toList();
    }
}
