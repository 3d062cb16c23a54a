/*
 * Prepares an identified level-20 sword and gives both the server player and a joined local player
 * the same materials in inventory slots 9 to 11. It opens the artisan station on the server,
 * builds a matching client menu on the MODIFY tab, and clicks the reforge-all focus on the screen.
 * The checks compare the server menu's gear tag with the original and count what remains. The
 * stacks of 4 focus, 8 plating and 64 bronze drop to 3, 6 and 48, so the action costs 1, 2 and 16.
 * The finally block closes the menu, leaves the client and clears the kit.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.screen.block.artisan.ArtisanStationScreen;
import selnenor.vault.container.ArtisanTab;
import selnenor.vault.container.VaultArtisanStationContainer;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.init.ModItems;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Gui job 23 (artisan station): with an identified sword on the station, clicking the reforge-all focus sends the
 * modification; the server rerolls the sword and takes the focus, plating and bronze the action costs.
 */
class ArtisanStationScreenTest {

    @Test
    void clickingAFocusReforgesTheGearAndPaysItsCost() {
        Screens.clientSetup();
        BlockTestKit kit = new BlockTestKit();
        try {
            ItemStack sword = new ItemStack(ModItems.SWORD);
            VaultGearData data = VaultGearData.read(sword);
            data.setItemLevel(20);
            data.write(sword);
            kit.player().m_21008_(InteractionHand.MAIN_HAND, sword);
            // gear is read back from the hand after this use, so it holds whatever the use left
            // there rather than the stack built above.
            sword.m_41682_(kit.level(), kit.player(), InteractionHand.MAIN_HAND); // identifies it
            ItemStack gear = kit.player().m_21120_(InteractionHand.MAIN_HAND).m_41777_();
            kit.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            ItemStack focus = ModGearModifications.REFORGE_ALL_MODIFIERS.getDisplayStack().m_41777_();
            focus.m_41764_(4);
            ItemStack[] materials = {focus, new ItemStack(ModItems.VAULT_PLATING, 8), new ItemStack(ModBlocks.VAULT_BRONZE, 64)};
            for (int i = 0; i < materials.length; i++) {
                // The materials are copied into slots 9, 10 and 11 on the server player here and
                // again on the local player below, so both sides start with equal stacks.
                kit.player().m_150109_().m_6836_(9 + i, materials[i].m_41777_());
            }

            BlockPos pos = kit.place(ModBlocks.VAULT_ARTISAN_STATION);
            kit.use(pos);
            VaultArtisanStationContainer served = (VaultArtisanStationContainer) kit.player().f_36096_;
            served.getGearInputSlot().m_5852_(gear.m_41777_());
            LocalPlayer local = Screens.joinLocalPlayer();
            for (int i = 0; i < materials.length; i++) {
                local.m_150109_().m_6836_(9 + i, materials[i].m_41777_());
            }
            // The client menu is built for the same position with the served menu's f_38840_, on
            // the MODIFY tab.
            VaultArtisanStationContainer menu = new VaultArtisanStationContainer(served.f_38840_, kit.level(), pos,
                    local.m_150109_(), false, ArtisanTab.MODIFY);
            // The menu is set as the local player's f_36096_ so that the player and the screen
            // share it.
            local.f_36096_ = menu;
            menu.getGearInputSlot().m_5852_(gear.m_41777_());
            served.m_38946_(); // the server's recount tells the menu what the player holds
            ArtisanStationScreen screen = Screens.open(new ArtisanStationScreen(menu, local.m_150109_(), new TextComponent("Artisan")));

            Screens.click(screen, "artisan:focus:the_vault:reforge_all_modifiers");

            // Tag inequality shows only that the server's gear changed; it does not check which
            // modifiers were rerolled.
            assertNotEquals(gear.m_41783_(), served.getGear().m_41783_());
            assertEquals(3, kit.count(focus.m_41720_()));
            assertEquals(6, kit.count(ModItems.VAULT_PLATING));
            assertEquals(48, kit.count(ModBlocks.VAULT_BRONZE));
        } finally {
            kit.player().m_6915_();
            Screens.leave();
            kit.clear();
        }
    }
}
