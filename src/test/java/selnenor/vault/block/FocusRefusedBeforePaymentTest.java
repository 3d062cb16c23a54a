/*
 * Builds two swords from one identified level-20 sword. One has zero free slots for every explicit
 * affix type, and the other is a copy with every explicit affix list emptied. refused opens the
 * artisan station on its modify tab with four foci, eight plating and 64 bronze, then clicks the
 * focus button. The gear tag and all three counts must be unchanged afterwards. Kit.setup and
 * Kit.leave bracket the screen work.
 */
package selnenor.vault.block;

import selnenor.vault.client.gui.screen.block.artisan.ArtisanStationScreen;
import selnenor.vault.container.ArtisanTab;
import selnenor.vault.container.VaultArtisanStationContainer;
import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An amplifying focus on gear with no open slot, and a nullifying focus on gear with no affix, are
 * refused at the artisan station before the focus, plating or bronze are taken.
 */
class FocusRefusedBeforePaymentTest {

    @Test
    void fociThatCannotChangeTheGearCostNothing() {
        Kit.setup();
        BlockTestKit kit = new BlockTestKit();
        try {
            ItemStack sword = new ItemStack(ModItems.SWORD);
            VaultGearData data = VaultGearData.read(sword);
            data.setItemLevel(20);
            data.write(sword);
            kit.hold(sword);
            sword.m_41682_(kit.level(), kit.player(), InteractionHand.MAIN_HAND); // identifies it
            // Copied from the hand rather than from sword, so it carries whatever the use left in
            // the held stack.
            ItemStack full = kit.held().m_41777_();
            kit.hold(ItemStack.f_41583_);
            for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
                // Zero free slots for each explicit type is the precondition for the amplifying
                // case: there is nowhere to add an affix.
                assertEquals(0, GearRollHelper.freeSlots(VaultGearData.read(full), type));
            }
            // bare starts as a copy of full, so only the affix lists differ between the two
            // swords.
            ItemStack bare = full.m_41777_();
            VaultGearData bareData = VaultGearData.read(bare);
            for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
                bareData.setModifiers(type, new ArrayList<>());
            }
            bareData.write(bare);

            refused(kit, full, ModItems.AMPLIFYING_FOCUS, "add_modifier");
            refused(kit, bare, ModItems.NULLIFYING_FOCUS, "remove_modifier");
        } finally {
            kit.player().m_6915_();
            Kit.leave();
            kit.clear();
        }
    }

    private static void refused(BlockTestKit kit, ItemStack gear, Item focus, String modification) {
        // The counts 4, 8 and 64 are the same ones the assertions below expect back.
        ItemStack[] materials = {new ItemStack(focus, 4), new ItemStack(ModItems.VAULT_PLATING, 8), new ItemStack(ModBlocks.VAULT_BRONZE, 64)};
        ArtisanStationScreen screen = Kit.openArtisan(kit, gear, materials, ArtisanTab.MODIFY);
        VaultArtisanStationContainer served = (VaultArtisanStationContainer) kit.player().f_36096_;

        // The button id joins a fixed prefix with the modification name, for example
        // artisan:focus:the_vault:add_modifier.
        Kit.click(screen, "artisan:focus:the_vault:" + modification);

        // The gear in the served container must keep exactly the tag it was given.
        assertEquals(gear.m_41783_(), served.getGear().m_41783_());
        assertEquals(4, kit.count(focus), modification + " took its focus");
        assertEquals(8, kit.count(ModItems.VAULT_PLATING));
        assertEquals(64, kit.count(ModBlocks.VAULT_BRONZE));
        // Closes and leaves here so the second call opens a fresh screen; the test's finally block
        // repeats both steps.
        kit.player().m_6915_();
        Kit.leave();
    }
}
