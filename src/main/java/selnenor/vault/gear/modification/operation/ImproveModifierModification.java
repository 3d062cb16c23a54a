/*
 * Implements the improve-modifier operation. canApply and doModification both rely on
 * VaultGearModifierHelper.improveCandidates: canApply refuses when that list is empty, and
 * doModification picks one candidate at random. doModification then finds the matching affix in
 * the gear's explicit lists, swaps in the tier config's improved version and writes the data back
 * to the stack. Every failure in doModification returns the "no_modifiers" action error.
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Raises one affix that can still improve to the highest tier its group has at the gear's level.
 */
public class ImproveModifierModification extends GearModification {
    public ImproveModifierModification() {
        super(VaultMod.id("improve_modifier"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.EMPOWERED_CHAOTIC_FOCUS);
    }

    @Override
    public Result canApply(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        Result result = super.canApply(stack, materialStack, player, rand);
        if (result.success() && VaultGearModifierHelper.improveCandidates(stack).isEmpty()) {
            return Result.makeActionError("no_modifiers");
        }
        return result;
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        VaultGearData data = VaultGearData.read(stack);
        Optional<VaultGearTierConfig> config = VaultGearTierConfig.getConfig(stack);
        List<VaultGearModifier<?>> candidates = VaultGearModifierHelper.improveCandidates(stack);
        if (config.isEmpty() || candidates.isEmpty()) {
            return Result.makeActionError("no_modifiers");
        }
        // The empty check above makes the size at least 1, so nextInt gets a valid bound; with
        // three candidates it returns 0, 1 or 2, each equally likely.
        VaultGearModifier<?> chosen = candidates.get(rand.nextInt(candidates.size()));
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            // The list is copied into an ArrayList so that one slot can be replaced and the whole
            // list handed back to setModifiers.
            List<VaultGearModifier<?>> list = new ArrayList<>(data.getModifiers(type));
            for (int i = 0; i < list.size(); i++) {
                VaultGearModifier<?> present = list.get(i);
                // The candidate is matched by comparing attribute, rolled tier and modifier
                // identifier rather than by reference. Any stored affix equal in those three
                // fields counts, and the first match, in the order explicits() lists the types, is
                // the one changed.
                if (present.getAttribute() == chosen.getAttribute() && present.getRolledTier() == chosen.getRolledTier()
                        && java.util.Objects.equals(present.getModifierIdentifier(), chosen.getModifierIdentifier())) {
                    // The slot's type, the current affix, the gear's item level, 0 and the random
                    // source go to maxAndIncreaseTier. A null result ends the craft before
                    // anything is written.
                    VaultGearModifier<?> improved = config.get().maxAndIncreaseTier(type, present, data.getItemLevel(), 0, rand);
                    if (improved == null) {
                        return Result.makeActionError("no_modifiers");
                    }
                    // The new affix takes over the old one's categories, so marks such as FROZEN
                    // or LEGENDARY stay on the line.
                    present.getCategories().forEach(improved::addCategory);
                    list.set(i, improved);
                    data.setModifiers(type, list);
                    // Returning straight after the write means each use changes at most one affix,
                    // even when several stored affixes match.
                    data.write(stack);
                    return Result.makeSuccess();
                }
            }
        }
        return Result.makeActionError("no_modifiers");
    }
}
