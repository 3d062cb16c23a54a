package selnenor.vault.core.data.key;

import selnenor.vault.core.Version;
import selnenor.vault.core.world.template.Template;

import net.minecraft.resources.ResourceLocation;

/**
 * The key of a structure template, with the template per data version.
 */
public class TemplateKey extends NamedKey<TemplateKey, Template, Version> {

    public TemplateKey(ResourceLocation id, String name) {
        super(id, name);
    }

    public static TemplateKey create(ResourceLocation id, String name) {
        return new TemplateKey(id, name);
    }
}
