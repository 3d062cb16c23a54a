/*
 * Builds a RARE sword through GearRollHelper.initializeGear and marks its first prefix outside
 * ModAbilityPower as LEGENDARY. It then recycles the sword in a recycler placed by BlockTestKit,
 * ticking it RECYCLE_TICKS times. The stack in the second output slot must be a focus tagged
 * offense when that prefix's group is ModDamage, and defense otherwise. That focus, plating and
 * bronze go into the kit player's inventory, and the focus is applied to a new COMMON sword with
 * GearModificationAction.apply. No faceted focus may remain afterwards, and kit.clear runs in
 * finally.
 */
package selnenor.vault.gear;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.VaultRecyclerTileEntity;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.FacetedOptions;
import selnenor.vault.gear.modification.GearModificationAction;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.modification.ReforgeTagModificationFocus;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Recycling legendary gear gives a faceted focus of its legendary group, which crafts that group's affix at the artisan. */
class RecycledFacetedFocusTest {

    /**
     * The rarity is written to the stack before initializeGear runs, and the same stack is
     * returned after that call.
     */
    private static ItemStack identifiedSword(VaultGearRarity rarity) {
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        data.setRarity(rarity);
        data.write(sword);
        GearRollHelper.initializeGear(sword);
        return sword;
    }

    @Test
    void aRecycledLegendaryGivesAFocusOfItsGroupThatCraftsOnOtherGear() {
        BlockTestKit kit = new BlockTestKit();
        try {
            ItemStack legendary = identifiedSword(VaultGearRarity.RARE);
            VaultGearData data = VaultGearData.read(legendary);
            // ModAbilityPower lines are skipped. orElseThrow fails the test if every prefix
            // belongs to that group.
            VaultGearModifier<?> line = data.getModifiers(VaultGearModifier.AffixType.PREFIX).stream()
                    .filter(modifier -> !modifier.getModifierGroup().equals("ModAbilityPower")).findFirst().orElseThrow();
            line.addCategory(VaultGearModifier.AffixCategory.LEGENDARY);
            data.write(legendary);
            // The expected tag follows from the chosen line's group alone: ModDamage gives offense
            // and every other group gives defense.
            String tag = line.getModifierGroup().equals("ModDamage") ? "offense" : "defense";

            BlockPos pos = kit.place(ModBlocks.VAULT_RECYCLER);
            VaultRecyclerTileEntity recycler = (VaultRecyclerTileEntity) kit.tile(pos);
            recycler.getInventory().m_6836_(VaultRecyclerTileEntity.INPUT_SLOT, legendary);
            for (int i = 0; i < VaultRecyclerTileEntity.RECYCLE_TICKS; i++) kit.tick(pos);
            // The focus is read from FIRST_OUTPUT_SLOT + 1; the first output slot itself is not
            // examined.
            ItemStack focus = recycler.getInventory().m_8020_(VaultRecyclerTileEntity.FIRST_OUTPUT_SLOT + 1);
            assertEquals(Optional.of(tag), ReforgeTagModificationFocus.getModifierTag(focus), focus::toString);

            kit.player().m_150109_().m_6211_();
            kit.player().m_150109_().m_6836_(20, focus);
            kit.player().m_150109_().m_6836_(21, new ItemStack(ModItems.VAULT_PLATING, 20));
            kit.player().m_150109_().m_6836_(22, new ItemStack(ModBlocks.VAULT_BRONZE, 64));
            assertTrue(GearModificationAction.apply(kit.player(), identifiedSword(VaultGearRarity.COMMON), FacetedOptions.focus(tag)));
            // A count of 0 after apply is the check that the focus was used up by the craft and
            // not left in the inventory.
            assertEquals(0, kit.count(ModItems.FACETED_FOCUS));
        } finally {
            kit.clear();
        }
    }
}
