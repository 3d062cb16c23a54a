/*
 * Rerolls a gear piece's suffix modifiers and is shown as the waning focus; the inherited apply
 * runs canApply, then this doModification, and spends crafting potential only after it succeeds.
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModItems;

import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Rolls every unlocked suffix again.
 */
public class ReforgeSuffixesModification extends GearModification {
    public ReforgeSuffixesModification() {
        // This id also forms the translation keys for its description and its own errors.
        super(VaultMod.id("reforge_suffixes"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.WANING_FOCUS);
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        // The helper's Result is returned unchanged, so a failed reforge leaves potential unspent.
        return VaultGearModifierHelper.reforgeModifiers(stack, rand, VaultGearModifier.AffixType.SUFFIX);
    }
}
