/*
 * Implements the wild reforge by handing the stack and random source to
 * VaultGearModifierHelper.reForgeAllModifiers and returning its result unchanged. canApply is not
 * overridden, so no affix-specific check runs before the helper.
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
 * Rolls every unlocked prefix and suffix again.
 */
public class ReforgeAllModifiersModification extends GearModification {
    public ReforgeAllModifiersModification() {
        super(VaultMod.id("reforge_all_modifiers"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.WILD_FOCUS);
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        return VaultGearModifierHelper.reForgeAllModifiers(stack, rand);
    }
}
