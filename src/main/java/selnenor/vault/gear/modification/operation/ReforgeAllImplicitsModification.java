/*
 * Implements the implicit reforge by passing the stack, the random source and AffixType.IMPLICIT
 * to VaultGearModifierHelper.reforgeModifiers, and returns that result as it is. canApply is not
 * overridden, so only the base class checks run before it.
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
 * Rolls the implicit affixes again.
 */
public class ReforgeAllImplicitsModification extends GearModification {
    public ReforgeAllImplicitsModification() {
        super(VaultMod.id("reforge_all_implicits"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.FUNDAMENTAL_FOCUS);
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        return VaultGearModifierHelper.reforgeModifiers(stack, rand, VaultGearModifier.AffixType.IMPLICIT);
    }
}
