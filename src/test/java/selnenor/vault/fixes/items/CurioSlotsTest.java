package selnenor.vault.fixes.items;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.integration.curios.VaultCuriosSlots;
import selnenor.vault.item.gear.TrinketItem;
import top.theillusivec4.curios.api.CuriosApi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Item 1: a player has the trinket, deck and compass slots, and a trinket can be worn. */
class CurioSlotsTest {

    @Test
    void aPlayerHasTrinketDeckAndCompassSlots() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("curio_slots_player");
        try {
            var curios = CuriosApi.getCuriosHelper().getCuriosHandler(player).resolve().orElseThrow();
            for (String slot : new String[] {"blue_trinket", "red_trinket", "deck", "compass"}) {
                assertTrue(curios.getStacksHandler(slot).isPresent(), slot);
            }
            ItemStack bounce = TrinketItem.createRandomTrinket(TrinketEffectRegistry.getEffect(VaultMod.id("bounce")));
            assertTrue(VaultCuriosSlots.tryPlaceInVaultSlot(curios, bounce));
            assertFalse(IntegrationCurios.getCurioItemStack(player, VaultCuriosSlots.BLUE_TRINKET, 0).m_41619_());
        } finally {
            HostPlayers.leave(player);
        }
    }
}
