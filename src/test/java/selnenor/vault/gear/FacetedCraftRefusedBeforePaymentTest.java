/*
 * Sets up a scrappy vault sword with no affix slots and puts a faceted focus, plating and bronze
 * in fixed inventory slots. It then opens a placed artisan station and asks it for a faceted
 * "offense" craft. Both check and applyAction must refuse, and afterwards the gear's tag and every
 * material count must match what went in. BlockTestKit supplies the player, places and uses the
 * block, counts items, and clears up in the finally block.
 */
package selnenor.vault.gear;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.container.VaultArtisanStationContainer;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.ArtisanActions;
import selnenor.vault.gear.modification.FacetedOptions;
import selnenor.vault.gear.modification.GearModificationAction;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A faceted focus on gear with no slot for its affix is refused at the artisan station before anything is taken. */
class FacetedCraftRefusedBeforePaymentTest {

    @Test
    void aFacetedCraftOnScrappyGearCostsNothing() {
        BlockTestKit kit = new BlockTestKit();
        try {
            ItemStack sword = new ItemStack(ModItems.SWORD);
            VaultGearData data = VaultGearData.read(sword);
            // Rarity and roll type are both written to the stack before initializeGear runs on it.
            data.setRarity(VaultGearRarity.SCRAPPY);
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, "Scrappy");
            data.write(sword);
            GearRollHelper.initializeGear(sword); // no prefix or suffix slot
            // The inventory is emptied first, so the final counts see only the three stacks put in
            // slots 20 to 22.
            kit.player().m_150109_().m_6211_();
            kit.player().m_150109_().m_6836_(20, FacetedOptions.focus("offense"));
            kit.player().m_150109_().m_6836_(21, new ItemStack(ModItems.VAULT_PLATING, 20));
            kit.player().m_150109_().m_6836_(22, new ItemStack(ModBlocks.VAULT_BRONZE, 64));
            kit.use(kit.place(ModBlocks.VAULT_ARTISAN_STATION));
            VaultArtisanStationContainer station = (VaultArtisanStationContainer) kit.player().f_36096_;
            // A copy goes into the station, so the original sword's tag stays available for the
            // comparison below.
            station.getGearInputSlot().m_5852_(sword.m_41777_());

            GearModificationAction.Check check = station.check(FacetedOptions.focus("offense"));
            assertFalse(check.usable());
            assertEquals("No modifiers available", check.error().getString());
            // applyAction must return false as well, not only the check.
            assertFalse(station.applyAction(kit.player(), ArtisanActions.faceted(), "offense"));
            assertEquals(sword.m_41783_(), station.getGear().m_41783_());
            assertEquals(1, kit.count(ModItems.FACETED_FOCUS));
            assertEquals(20, kit.count(ModItems.VAULT_PLATING));
            // Counts of 1, 20 and 64 are exactly what was given, so the focus, plating and bronze
            // were all left untouched.
            assertEquals(64, kit.count(ModBlocks.VAULT_BRONZE));
        } finally {
            // This runs before kit.clear, even when an assert has failed.
            kit.player().m_6915_();
            kit.clear();
        }
    }
}
