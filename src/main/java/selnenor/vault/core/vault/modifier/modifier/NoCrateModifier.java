/*
 * Defines a vault modifier that only forwards its constructor arguments to the base class.
 */
package selnenor.vault.core.vault.modifier.modifier;

import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.resources.ResourceLocation;

public class NoCrateModifier extends VaultModifier<NoCrateModifier.Properties> {
    public NoCrateModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    /**
     * Empty, so nothing here is configurable.
     */
    public static class Properties {

    }
}
