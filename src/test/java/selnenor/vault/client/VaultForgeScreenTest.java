/*
 * Gives the server player 64 vault scrap in inventory slot 9, opens a trinket forge and builds a
 * client VaultForgeContainer on the TRINKETS tab that shares the served menu's f_38840_, then
 * opens a VaultForgeScreen on it. Named canvas targets are clicked through CanvasHits: the GEAR
 * tab once and the put-in control twice. The proficiency gained must be positive and equal to the
 * scrap taken from the player. close puts the saved proficiency back and calls m_6915_ on the
 * client player before closing the screen, leaving and clearing the kit.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.screen.block.forge.VaultForgeScreen;
import selnenor.vault.container.VaultForgeContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.PlayerProficiencyData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gui job 22: a double tap on the forge's Put In button pays vault scrap into the player's blacksmithing proficiency. */
class VaultForgeScreenTest {

    /**
     * These four are assigned in the test and read back by close to restore the player's starting
     * proficiency.
     */
    private BlockTestKit kit;
    private PlayerProficiencyData data;
    private UUID id;
    private int before;

    @AfterEach
    void close() {
        data.setAbsoluteProficiency(id, before);
        ClientSide.player().m_6915_();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.clear();
    }

    @Test
    void doubleTapPutsScrapIntoBlacksmithing() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        id = kit.player().m_142081_();
        data = PlayerProficiencyData.get(kit.level());
        before = data.getAbsoluteProficiency(id);
        // The scrap stack goes into inventory slot 9.
        kit.player().m_150109_().m_6836_(9, new ItemStack(ModItems.VAULT_SCRAP, 64));
        BlockPos pos = kit.place(ModBlocks.TRINKET_FORGE);
        kit.use(pos);
        VaultForgeContainer served = (VaultForgeContainer) kit.player().f_36096_;
        // Joining returns the local player, whose inventory the client menu is built on.
        var local = ClientSide.joinLocalPlayer();
        Inventory inventory = local.m_150109_();
        // Built with the served menu's f_38840_, the same level and pos, and the TRINKETS tab.
        VaultForgeContainer menu = new VaultForgeContainer(served.f_38840_, kit.level(), pos, inventory, VaultForgeContainer.Tab.TRINKETS, false);
        // Installed as the local player's f_36096_ before m_38946_ runs on the served menu and the
        // screen opens.
        local.f_36096_ = menu;
        served.m_38946_();
        VaultForgeScreen screen = ClientSide.open(new VaultForgeScreen(menu, inventory, new TextComponent("Vault Forge")));
        ClientSide.draw(screen);

        // The trinket forge opens on its Trinkets tab; blacksmithing sits on the Gear tab.
        CanvasHits.click(screen, "forge:tab:GEAR");
        // The same control is clicked twice in a row for the double tap.
        CanvasHits.click(screen, "forge:smith:put_in");
        CanvasHits.click(screen, "forge:smith:put_in");

        // If the proficiency rose by 10, 54 of the 64 scrap must remain, so each point paid costs
        // one scrap.
        int paid = data.getAbsoluteProficiency(id) - before;
        assertTrue(paid > 0, "nothing paid in");
        assertEquals(64 - paid, kit.count(ModItems.VAULT_SCRAP));
    }
}
