/*
 * Converts gear modifiers that hold cooldown reduction into the matching cooldown speed modifiers.
 * The package-level list convert rewrites each list in place through the private per-modifier
 * convert, and asConverted runs the same rules on a single modifier without deferring catalogue
 * lines. Both flat cooldown reduction and per-ability cooldown percent values are scaled by the
 * same factor and rounded by cooldownSpeedOf. The replacement modifiers keep their group and
 * rolled tier.
 */
package selnenor.vault.gear.data;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.ability.AbilityCooldownPercentAttribute;
import selnenor.vault.gear.attribute.ability.AbilityCooldownSpeedAttribute;
import selnenor.vault.init.ModGearAttributes;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class CooldownSpeedMigration {
    /**
     * Each unit of cooldown reduction becomes five units of cooldown speed, so 0.1 reduction
     * converts to 0.5 speed.
     */
    private static final float COOLDOWN_SPEED_PER_COOLDOWN_REDUCTION = 5.0F;
    private static final ResourceLocation COOLDOWN_REDUCTION_AFFIX = VaultMod.id("mod_cooldown_reduction");
    private static final ResourceLocation COOLDOWN_SPEED_AFFIX = VaultMod.id("mod_cooldown_speed");

    private CooldownSpeedMigration() {
    }

    static void convert(List<? extends List<VaultGearModifier<?>>> modifierLists, boolean unique,
                        boolean catalogueLinesWaitForCatalogue) {
        for (List<VaultGearModifier<?>> modifiers : modifierLists) {
            // replaceAll writes each result back into the same list, so callers must pass mutable
            // lists; null entries stay null.
            modifiers.replaceAll(modifier -> convert(modifier, unique, catalogueLinesWaitForCatalogue));
        }
    }

    static VaultGearModifier<?> asConverted(VaultGearModifier<?> modifier, boolean unique) {
        return convert(modifier, unique, false);
    }

    public static float cooldownSpeedOf(float cooldownReduction) {
        // Rounds to three decimals: 0.123 is scaled to 615 after the factor and the 1000, rounded,
        // then divided back to 0.615.
        return Math.round(cooldownReduction * COOLDOWN_SPEED_PER_COOLDOWN_REDUCTION * 1000F) / 1000F;
    }

    private static VaultGearModifier<?> convert(VaultGearModifier<?> modifier, boolean unique,
                                                boolean catalogueLinesWaitForCatalogue) {
        if (modifier == null) {
            return null;
        }

        ResourceLocation identifier = modifier.getModifierIdentifier();
        // With the flag set, modifiers tagged with the reduction affix are returned untouched,
        // even when their attribute would otherwise be converted.
        if (catalogueLinesWaitForCatalogue && COOLDOWN_REDUCTION_AFFIX.equals(identifier)) {
            return modifier;
        }

        if (modifier.getAttribute() == ModGearAttributes.COOLDOWN_REDUCTION && modifier.getValue() instanceof Float cooldownReduction) {
            // Only non-unique modifiers carrying the reduction affix are relabelled to the speed
            // affix; any other identifier is kept.
            ResourceLocation convertedIdentifier = !unique && COOLDOWN_REDUCTION_AFFIX.equals(identifier)
                    ? COOLDOWN_SPEED_AFFIX : identifier;
            return RetiredUniqueEffects.replacement(modifier, ModGearAttributes.COOLDOWN_SPEED,
                    cooldownSpeedOf(cooldownReduction), convertedIdentifier,
                    modifier.getModifierGroup(), modifier.getRolledTier());
        }

        if (modifier.getAttribute() == ModGearAttributes.ABILITY_COOLDOWN_PERCENT
                && modifier.getValue() instanceof AbilityCooldownPercentAttribute cooldownPercent) {
            AbilityCooldownSpeedAttribute cooldownSpeed = new AbilityCooldownSpeedAttribute(
                    cooldownPercent.getAbilityKey(), cooldownSpeedOf(-cooldownPercent.getAmount()));
            return RetiredUniqueEffects.replacement(modifier, ModGearAttributes.ABILITY_COOLDOWN_SPEED,
                    cooldownSpeed, identifier, modifier.getModifierGroup(), modifier.getRolledTier());
        }

        // Modifiers of other attributes, or whose value has an unexpected type, pass through
        // unchanged.
        return modifier;
    }
}
