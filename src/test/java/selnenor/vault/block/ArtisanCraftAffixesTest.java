/*
 * Drives the artisan station screen end to end. It builds a rare level-20 sword, identifies it,
 * and empties its prefixes so a slot is free. Then it opens the Craft tab with an offense faceted
 * focus and materials and clicks the offense prefix row. It checks that the server's copy of the
 * gear gained a damage-tagged modifier and that the focus was used up. The finally block closes
 * the menu, leaves the screen setup and clears the kit even when an assertion fails.
 */
package selnenor.vault.block;

import selnenor.vault.client.gui.screen.block.artisan.ArtisanStationScreen;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.container.ArtisanTab;
import selnenor.vault.container.VaultArtisanStationContainer;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.FacetedOptions;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The artisan's Craft Affixes tab lists affixes for a sword, and its faceted focus adds one. */
class ArtisanCraftAffixesTest {

    @Test
    void theCraftTabListsAffixesAndAFacetedFocusAddsOne() {
        Kit.setup();
        BlockTestKit kit = new BlockTestKit();
        try {
            ItemStack sword = new ItemStack(ModItems.SWORD);
            VaultGearData data = VaultGearData.read(sword);
            // Level and roll type are written to the stack before the in-hand use below, so the
            // identification works on a rare level-20 sword.
            data.setItemLevel(20);
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, "Rare");
            data.write(sword);
            kit.hold(sword);
            sword.m_41682_(kit.level(), kit.player(), InteractionHand.MAIN_HAND); // identifies it
            // The held stack is copied after the use because it is the identified gear. The hand
            // is then emptied so the copy is the only sword in play.
            ItemStack gear = kit.held().m_41777_();
            kit.hold(ItemStack.f_41583_);
            VaultGearData bare = VaultGearData.read(gear);
            bare.setModifiers(VaultGearModifier.AffixType.PREFIX, new ArrayList<>()); // a free prefix slot
            bare.write(gear);
            // The focus names the offense group, and the plating and bronze go to the station with
            // it as materials.
            ItemStack[] materials = {FacetedOptions.focus("offense"), new ItemStack(ModItems.VAULT_PLATING, 8), new ItemStack(ModBlocks.VAULT_BRONZE, 64)};
            ArtisanStationScreen screen = Kit.openArtisan(kit, gear, materials, ArtisanTab.CRAFT);
            // The server-side container is checked, because its gear, not the screen's copy, shows
            // what the click actually changed.
            VaultArtisanStationContainer served = (VaultArtisanStationContainer) kit.player().f_36096_;

            assertTrue(Kit.ids(screen).contains("statList:artisanCraft:row:prefix:offense"), "no offense affix listed");
            Kit.click(screen, "statList:artisanCraft:row:prefix:offense");

            VaultGearTierConfig config = VaultGearTierConfig.getConfig(gear).orElseThrow();
            // Counts modifiers whose tier group carries the damage tag; a modifier with no group
            // is skipped instead of causing an error.
            assertTrue(VaultGearData.read(served.getGear()).getModifiersFulfilling(modifier -> {
                var group = config.getTierGroupOf(modifier);
                return group != null && group.getTags().contains("damage");
            }).size() > 0, "the faceted focus added no offense affix");
            // No faceted focus left in the inventory means the craft consumed it.
            assertEquals(0, kit.count(ModItems.FACETED_FOCUS));
        } finally {
            kit.player().m_6915_();
            Kit.leave();
            kit.clear();
        }
    }
}
