/*
 * Implements the add-modifier operation. canApply keeps the base class's checks and adds one more:
 * it refuses with "no_open_slots" when no explicit affix type has a free slot. doModification
 * hands the whole change to VaultGearModifierHelper.addNewModifier, passing the stack, a value
 * taken from the player and the random source, and returns the helper's result unchanged.
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModItems;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Adds a new affix in a free prefix or suffix slot.
 */
public class AddModifierModification extends GearModification {
    public AddModifierModification() {
        super(VaultMod.id("add_modifier"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.AMPLIFYING_FOCUS);
    }

    @Override
    public Result canApply(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        Result result = super.canApply(stack, materialStack, player, rand);
        VaultGearData data = VaultGearData.read(stack);
        // The slot test runs only after the base checks pass, so a base failure comes back as it
        // is. GearRollHelper.freeSlots is asked once per explicit type, and a single type with a
        // count above zero is enough to allow the craft.
        if (result.success() && Arrays.stream(VaultGearModifier.AffixType.explicits()).noneMatch(type -> GearRollHelper.freeSlots(data, type) > 0)) {
            return Result.makeActionError("no_open_slots");
        }
        return result;
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        return VaultGearModifierHelper.addNewModifier(stack, player.m_183503_().m_46467_(), rand);
    }
}
