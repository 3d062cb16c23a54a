/*
 * Provides a shared placeholder modifier with no properties, exposed as one static instance with a
 * black display color and a description marking it as not for use.
 */
package selnenor.vault.core.vault.modifier.modifier;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

public class EmptyModifier extends VaultModifier<EmptyModifier.Properties> {
    public static final EmptyModifier INSTANCE = new EmptyModifier(
            VaultMod.id("empty"),
            new Properties(),
            new Display(
                    "Empty",
                    TextColor.m_131268_("#000000"),
                    "Special empty modifier, do not use"
            )
    );

    public EmptyModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    /**
     * Has no fields, so this modifier carries no configurable values.
     */
    public static class Properties {
    }
}
