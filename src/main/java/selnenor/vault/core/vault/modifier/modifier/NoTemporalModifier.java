/*
 * Declares a modifier with no listeners or logic of its own, whose Properties type has no
 * configurable fields.
 */
package selnenor.vault.core.vault.modifier.modifier;

import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.resources.ResourceLocation;

public class NoTemporalModifier extends VaultModifier<NoTemporalModifier.Properties> {
    public NoTemporalModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    public static class Properties {

    }
}
