/*
 * Holds two values read through accessors: a flag for whether requirements increase on reset, and
 * a float multiplier. Neither is used inside this class.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.resources.ResourceLocation;

public class BingoProgressResetModifier extends VaultModifier<BingoProgressResetModifier.Properties> {

    public BingoProgressResetModifier(ResourceLocation name, Properties properties, Display display) {
        super(name, properties, display);
    }

    public boolean shouldIncreaseRequirementsOnReset() {
        return this.properties.increaseRequirementsOnReset;
    }

    public float getRequirementMultiplier() {
        return this.properties.requirementMultiplier;
    }

    public static class Properties {
        @Expose
        private final boolean increaseRequirementsOnReset;
        @Expose
        private final float requirementMultiplier;

        /**
         * Defaults: no increase on reset and a multiplier of 1.5.
         */
        public Properties() {
            this(false, 1.5F);
        }

        public Properties(boolean increaseRequirementsOnReset, float requirementMultiplier) {
            this.increaseRequirementsOnReset = increaseRequirementsOnReset;
            this.requirementMultiplier = requirementMultiplier;
        }
    }
}
