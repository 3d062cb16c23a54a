/*
 * Implements the opportunistic operation, which sets the gear's crafting potential to its maximum.
 * spendsPotential returns false for every stack. doModification refuses gear with no maximum as
 * unmodifiable, and gear already at or above the maximum with "full_potential".
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;

import java.util.Optional;
import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Gives the gear its full crafting potential back.
 */
public class ResetPotentialModification extends GearModification {
    public ResetPotentialModification() {
        super(VaultMod.id("reset_potential"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.OPPORTUNISTIC_FOCUS);
    }

    @Override
    protected boolean spendsPotential(ItemStack stack) {
        return false;
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        VaultGearData data = VaultGearData.read(stack);
        Optional<Integer> max = data.getFirstValue(ModGearAttributes.MAX_CRAFTING_POTENTIAL);
        if (max.isEmpty()) {
            return Result.errorUnmodifiable();
        }
        // Gear with no current potential value counts as 0. With a maximum of 10, a current 4 or a
        // missing value is raised to 10, while a current 10 or more is refused.
        if (data.getFirstValue(ModGearAttributes.CRAFTING_POTENTIAL).orElse(0) >= max.get()) {
            return Result.makeActionError("full_potential");
        }
        data.createOrReplaceAttributeValue(ModGearAttributes.CRAFTING_POTENTIAL, max.get());
        data.write(stack);
        return Result.makeSuccess();
    }
}
