/*
 * Defines a vault modifier that carries a fixed reputation amount. Its description text is filled
 * with that amount multiplied by the stack count. A static helper totals the reputation of every
 * Devotion modifier attached to a vault.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.resources.ResourceLocation;

public class DevotionModifier extends VaultModifier<DevotionModifier.Properties> {
    public DevotionModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        // Example: a reputation of 5 with 3 stacks formats the description with 15.
        setDescriptionFormatter((text, modifierProperties, stacks) ->
                text.formatted(modifierProperties.getReputation() * stacks));
    }

    /**
     * Sums the reputation of every Devotion modifier in {@code vault}; 0 when the vault has no
     * modifiers.
     */
    public static int bonusReputationIn(Vault vault) {
        if (!vault.has(Vault.MODIFIERS)) {
            return 0;
        }
        // Modifiers of other types are filtered out. Each matching entry adds its own reputation,
        // so two entries of 4 give 8.
        return vault.get(Vault.MODIFIERS).getModifiers().stream()
                .filter(DevotionModifier.class::isInstance)
                .map(DevotionModifier.class::cast)
                .mapToInt(modifier -> modifier.properties().getReputation())
                .sum();
    }

    public static class Properties {
        @Expose
        private final int reputation;

        public Properties(int reputation) {
            this.reputation = reputation;
        }

        public int getReputation() {
            return this.reputation;
        }
    }
}
