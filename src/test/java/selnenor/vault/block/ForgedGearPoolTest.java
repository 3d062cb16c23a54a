/*
 * Runs one forging round on both sides of the game. It raises the host player's blacksmithing
 * proficiency to the cap for 100 and stocks alloy on the server player and on the client's local
 * player. It then places and opens a trinket forge and clicks through the client screen to choose
 * a sword. The sword in the served menu's result slot must carry the roll type "Epic+", and using
 * it must make it EPIC or OMEGA. The finally block restores the proficiency, closes the menu and
 * ends the client session, even when an assertion fails.
 */
package selnenor.vault.block;

import selnenor.vault.client.gui.screen.block.forge.VaultForgeScreen;
import selnenor.vault.config.gear.VaultGearCraftingConfig;
import selnenor.vault.container.VaultForgeContainer;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.PlayerProficiencyData;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A sword forged at Grandmaster blacksmithing carries the Epic+ pool and identifies within it. */
class ForgedGearPoolTest {

    @Test
    void aSwordForgedAtGrandmasterRollsFromItsPool() {
        Kit.setup();
        BlockTestKit kit = new BlockTestKit();
        PlayerProficiencyData proficiency = PlayerProficiencyData.get(kit.level());
        // Saved before any change so the finally block can put it back whatever happens below.
        int before = proficiency.getAbsoluteProficiency(kit.player().m_142081_());
        try {
            proficiency.setAbsoluteProficiency(kit.player().m_142081_(), VaultGearCraftingConfig.getProficiencyCap(100));
            var local = Kit.join();
            // Both the server player and the local player get eight alloy in slot 9, so each side
            // holds the same materials when the forge is used.
            for (var inventory : java.util.List.of(kit.player().m_150109_(), local.m_150109_())) {
                inventory.m_6836_(9, new ItemStack(ModItems.VAULT_ALLOY, 8));
            }
            BlockPos pos = kit.place(ModBlocks.TRINKET_FORGE);
            kit.use(pos);
            ((VaultForgeContainer) kit.player().f_36096_).refreshStockNow(kit.player()); // the server's stock count
            // The screen is whatever the client shows after the use; the cast fails the test if
            // the forge did not open its screen.
            VaultForgeScreen screen = Kit.open((VaultForgeScreen) Minecraft.m_91087_().f_91080_);
            Kit.click(screen, "forge:tab:GEAR");
            Kit.click(screen, "forge:gear:sword");

            ItemStack sword = ((VaultForgeContainer) kit.player().f_36096_).getResultSlot().m_7993_().m_41777_();
            assertEquals("Epic+", VaultGearData.read(sword).getFirstValue(ModGearAttributes.GEAR_ROLL_TYPE).orElse(null));
            kit.hold(sword);
            sword.m_41682_(kit.level(), kit.player(), InteractionHand.MAIN_HAND); // identifies it
            VaultGearRarity rarity = VaultGearData.read(kit.held()).getRarity();
            // The rarity's name is the failure message, so a wrong roll shows what it was.
            assertTrue(rarity == VaultGearRarity.EPIC || rarity == VaultGearRarity.OMEGA, rarity.name());
        } finally {
            proficiency.setAbsoluteProficiency(kit.player().m_142081_(), before);
            kit.player().m_6915_();
            Kit.leave();
            kit.clear();
        }
    }
}
