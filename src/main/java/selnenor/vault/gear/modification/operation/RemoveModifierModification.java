/*
 * Implements the nullifying operation. canApply refuses with "no_modifiers" when
 * VaultGearModifierHelper.rerollableLineKeys returns an empty list. doModification passes the
 * stack and random source to removeRandomModifier and returns its result as it is.
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModItems;

import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Removes a random unlocked affix.
 */
public class RemoveModifierModification extends GearModification {
    public RemoveModifierModification() {
        super(VaultMod.id("remove_modifier"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.NULLIFYING_FOCUS);
    }

    @Override
    public Result canApply(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        Result result = super.canApply(stack, materialStack, player, rand);
        // The key check runs only after the base checks pass, so their error is reported first,
        // and only an empty key list adds "no_modifiers".
        if (result.success() && VaultGearModifierHelper.rerollableLineKeys(stack).isEmpty()) {
            return Result.makeActionError("no_modifiers");
        }
        return result;
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        return VaultGearModifierHelper.removeRandomModifier(stack, rand);
    }
}
