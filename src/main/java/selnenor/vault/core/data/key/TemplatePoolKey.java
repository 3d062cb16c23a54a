package selnenor.vault.core.data.key;

import selnenor.vault.core.Version;
import selnenor.vault.core.world.template.data.TemplatePool;

import net.minecraft.resources.ResourceLocation;

/**
 * The key of a template pool, with the pool per data version.
 */
public class TemplatePoolKey extends NamedKey<TemplatePoolKey, TemplatePool, Version> {

    public TemplatePoolKey(ResourceLocation id, String name) {
        super(id, name);
    }

    public static TemplatePoolKey create(ResourceLocation id, String name) {
        return new TemplatePoolKey(id, name);
    }
}
