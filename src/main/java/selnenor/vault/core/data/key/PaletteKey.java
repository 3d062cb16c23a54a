package selnenor.vault.core.data.key;

import selnenor.vault.core.Version;
import selnenor.vault.core.world.processor.Palette;

import net.minecraft.resources.ResourceLocation;

/**
 * The key of a palette (a list of tile processors), with the palette per data version.
 */
public class PaletteKey extends NamedKey<PaletteKey, Palette, Version> {

    public PaletteKey(ResourceLocation id, String name) {
        super(id, name);
    }

    public static PaletteKey create(ResourceLocation id, String name) {
        return new PaletteKey(id, name);
    }
}
