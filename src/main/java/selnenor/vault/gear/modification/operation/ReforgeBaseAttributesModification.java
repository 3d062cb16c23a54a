/*
 * Implements the base attribute reforge. It takes the config's BASE_ATTRIBUTES group, rolls one
 * modifier per tier group at the gear's item level, and writes each rolled value over the gear's
 * current value for that attribute. It then writes the data back. A missing config gives an
 * internal error, and an empty group gives "no_modifiers".
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModItems;

import java.util.Optional;
import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Rolls the gear's base attributes (its stats before affixes) again from the config.
 */
public class ReforgeBaseAttributesModification extends GearModification {
    public ReforgeBaseAttributesModification() {
        super(VaultMod.id("reforge_base_attributes"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.RESILIENT_FOCUS);
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        VaultGearData data = VaultGearData.read(stack);
        Optional<VaultGearTierConfig> config = VaultGearTierConfig.getConfig(stack);
        if (config.isEmpty()) {
            return Result.errorInternal();
        }
        VaultGearTierConfig.AttributeGroup base = config.get().getModifierGroup(VaultGearTierConfig.ModifierAffixTagGroup.BASE_ATTRIBUTES);
        if (base.isEmpty()) {
            return Result.makeActionError("no_modifiers");
        }
        for (VaultGearTierConfig.ModifierTierGroup group : base) {
            VaultGearModifier<?> rolled = config.get().generateModifier(group.getIdentifier(), data.getItemLevel(), rand);
            // A group that yields no modifier is skipped, so its attribute keeps its old value
            // while the others change; the method still reports success.
            if (rolled != null) {
                replace(data, rolled);
            }
        }
        data.write(stack);
        return Result.makeSuccess();
    }

    /**
     * The type parameter ties one modifier's attribute and value to the same T, which the wildcard
     * type of the caller's variable cannot express. That lets the pair reach
     * createOrReplaceAttributeValue with matching types.
     */
    private static <T> void replace(VaultGearData data, VaultGearModifier<T> rolled) {
        data.createOrReplaceAttributeValue(rolled.getAttribute(), rolled.getValue(), true);
    }
}
