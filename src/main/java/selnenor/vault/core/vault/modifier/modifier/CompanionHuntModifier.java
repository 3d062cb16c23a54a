package selnenor.vault.core.vault.modifier.modifier;

import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.resources.ResourceLocation;

/**
 * Marker modifier with no server behavior of its own.
 */
public class CompanionHuntModifier extends VaultModifier<CompanionHuntModifier.Properties> {

    /**
     * Unlike the chest modifiers, this constructor sets no description formatter.
     */
    public CompanionHuntModifier(ResourceLocation id, Properties properties, VaultModifier.Display display) {
        super(id, properties, display);
    }

    /** No tunables. */
    public static class Properties {
    }
}
