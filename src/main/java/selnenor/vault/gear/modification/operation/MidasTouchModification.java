/*
 * Defines a gear modification for unique gear. It uses no crafting resources and shows a greedy
 * star as its icon. Both checking and applying it are handed to VaultGearLegendaryHelper.
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.VaultGearLegendaryHelper;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModItems;

import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class MidasTouchModification extends GearModification {
    public MidasTouchModification() {
        super(VaultMod.id("midas_touch"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.GREEDY_STAR);
    }

    @Override
    public boolean costsCraftingResources() {
        return false;
    }

    @Override
    public boolean isForUniqueGear() {
        return true;
    }

    @Override
    public Result canApply(ItemStack stack,
                           ItemStack materialStack,
                           Player player,
                           Random rand
    ) {
        return VaultGearLegendaryHelper.checkGreedyStar(stack);
    }

    @Override
    public Result doModification(ItemStack stack,
                                 ItemStack materialStack,
                                 Player player,
                                 Random rand
    ) {
        // This repeats the check from canApply. A modification run without a prior check still
        // fails with that check's own error result and does not touch the item.
        Result check = VaultGearLegendaryHelper.checkGreedyStar(stack);

        if (!check.success())
            return check;

        // If the check passes but useGreedyStar returns false, the result is an internal error
        // rather than a reason shown to the player.
        return VaultGearLegendaryHelper.useGreedyStar(stack, player, rand) ?
                Result.makeSuccess() :
                Result.errorInternal();
    }

}
