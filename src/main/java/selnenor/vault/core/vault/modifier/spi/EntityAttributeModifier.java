package selnenor.vault.core.vault.modifier.spi;

import net.minecraft.resources.ResourceLocation;

/**
 * A modifier that works through the attributes of the entities it reaches; the attribute
 * modifiers it puts on them carry ids made by getId(context), so they can be found and removed
 * again.
 */
public abstract class EntityAttributeModifier<P extends EntityAttributeModifier.Properties> extends VaultModifier<P> {

    public EntityAttributeModifier(ResourceLocation id, P properties, Display display) {
        super(id, properties, display);
    }

    /**
     * The settings every attribute modifier shares (none of its own).
     */
    public static class Properties {
    }
}
