/*
 * Checks the vault's curio slots on freshly joined host players. The Curios handler must expose
 * the blue and red trinket, deck and compass slot types, and VaultCuriosSlots.tryPlaceInVaultSlot
 * must put a trinket into blue trinket slot 0. Clicking a carried stack onto a VaultEquipmentSlot
 * in the inventory menu must accept only the items that slot type takes. Each test joins its own
 * named player through HostPlayers and makes that player leave in a finally block.
 */
package selnenor.vault.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.container.slot.VaultEquipmentSlot;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.integration.curios.VaultCuriosSlots;
import selnenor.vault.item.gear.TrinketItem;
import top.theillusivec4.curios.api.CuriosApi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A player has the trinket, deck and compass slots, and a trinket can be worn. */
class CurioSlotsTest {

    @Test
    void aPlayerHasTrinketDeckAndCompassSlots() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("curio_slots_player");
        try {
            // resolve().orElseThrow() fails the test if the player has no Curios handler at all,
            // before any slot is checked. Each slot name is passed as the failure message.
            var curios = CuriosApi.getCuriosHelper().getCuriosHandler(player).resolve().orElseThrow();
            for (String slot : new String[] {"blue_trinket", "red_trinket", "deck", "compass"}) {
                assertTrue(curios.getStacksHandler(slot).isPresent(), slot);
            }
            // A trinket with the "bounce" effect is expected to route to BLUE_TRINKET, and slot 0
            // of that type must hold something afterwards.
            ItemStack bounce = TrinketItem.createRandomTrinket(TrinketEffectRegistry.getEffect(VaultMod.id("bounce")));
            assertTrue(VaultCuriosSlots.tryPlaceInVaultSlot(curios, bounce));
            assertFalse(IntegrationCurios.getCurioItemStack(player, VaultCuriosSlots.BLUE_TRINKET, 0).m_41619_());
        } finally {
            HostPlayers.leave(player);
        }
    }

    // In the inventory, a slot takes by hand what the vault's slot rules send to it, and nothing else.
    @Test
    void aTrinketDeckAndMagnetGoIntoTheirSlotsByHand() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("curio_hand_player");
        try {
            // The magnet is first tried on the blue trinket slot and must be refused. Later it
            // must go into vault_magnet, and slot 0 there must then hold the magnet.
            assertFalse(placeByHand(player, new ItemStack(ModItems.MAGNET), VaultCuriosSlots.BLUE_TRINKET));
            assertTrue(placeByHand(player, TrinketItem.createRandomTrinket(TrinketEffectRegistry.getEffect(VaultMod.id("bounce"))), VaultCuriosSlots.BLUE_TRINKET));
            assertTrue(placeByHand(player, new ItemStack(ModItems.CARD_DECK), "deck"));
            assertTrue(placeByHand(player, new ItemStack(ModItems.MAGNET), "vault_magnet"));
            assertTrue(IntegrationCurios.getCurioItemStack(player, "vault_magnet", 0).m_150930_(ModItems.MAGNET));
        } finally {
            HostPlayers.leave(player);
        }
    }

    /** Clicks the stack, carried, onto the inventory's slot of that type; true when the slot took it. */
    private static boolean placeByHand(ServerPlayer player, ItemStack stack, String slotType) {
        InventoryMenu menu = player.f_36095_;
        menu.m_142503_(stack);
        // Clicks every VaultEquipmentSlot whose curios identifier matches, not only the first. The
        // stack counts as taken only if nothing is carried afterwards, and the carried stack is
        // reset so nothing is left on the cursor for the next call.
        for (Slot slot : menu.f_38839_) {
            if (slot instanceof VaultEquipmentSlot equipment && equipment.getCuriosIdentifier().equals(slotType)) {
                menu.m_150399_(slot.f_40219_, 0, ClickType.PICKUP, player);
            }
        }
        boolean taken = menu.m_142621_().m_41619_();
        menu.m_142503_(ItemStack.f_41583_);
        return taken;
    }
}
