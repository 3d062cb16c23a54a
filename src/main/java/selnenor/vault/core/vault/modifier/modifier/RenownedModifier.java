/*
 * Holds a renown increase fraction for a vault modifier and formats its description as a
 * percentage. A static helper totals that fraction over all of a vault's modifiers.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.resources.ResourceLocation;

public class RenownedModifier extends VaultModifier<RenownedModifier.Properties> {
    public RenownedModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        // The description's format placeholder receives the increase as a whole percentage scaled
        // by stacks. For example, 0.05 with 3 stacks gives round(15.0) = 15.
        this.setDescriptionFormatter((description, modifierProperties, stacks) -> {
            return description.formatted(Math.round(modifierProperties.getRenownIncrease() * stacks * 100.0F));
        });
    }

    public static float renownIncreaseIn(Vault vault) {
        // A vault without a MODIFIERS entry counts as no increase.
        if (!vault.has(Vault.MODIFIERS))
            return 0;

        // Sums getRenownIncrease over each RenownedModifier in the list and ignores other modifier
        // types, so entries of 0.1 and 0.25 give 0.35. The double sum is narrowed back to float.
        return (float) vault.get(Vault.MODIFIERS).getModifiers()
                .stream().filter(RenownedModifier.class::isInstance)
                .map(RenownedModifier.class::cast)
                .mapToDouble(modifier -> modifier.properties().getRenownIncrease())
                .sum();
    }

    public static class Properties {
        @Expose
        private final float renownIncrease;

        public Properties(float renownIncrease) {
            this.renownIncrease = renownIncrease;
        }

        public float getRenownIncrease() {
            return this.renownIncrease;
        }
    }
}
