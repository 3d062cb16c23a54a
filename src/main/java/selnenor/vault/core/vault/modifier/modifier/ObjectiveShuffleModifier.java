/*
 * Carries a single regenerate flag for a vault modifier and exposes it through shouldRegenerate.
 * Nothing in this class acts on the flag.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.resources.ResourceLocation;

public class ObjectiveShuffleModifier extends VaultModifier<ObjectiveShuffleModifier.Properties> {

    public ObjectiveShuffleModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    public boolean shouldRegenerate() {
        return this.properties.regenerate;
    }
    
    public static class Properties {
        @Expose
        private final boolean regenerate;

        /**
         * The no-argument form leaves regenerate false, so the modifier reports no regeneration
         * unless the flag is given.
         */
        public Properties() {
            this.regenerate = false;
        }

        public Properties(boolean regenerate) {
            this.regenerate = regenerate;
        }
    }
}
