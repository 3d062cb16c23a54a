package selnenor.vault.core.data.key;

import selnenor.vault.core.Version;
import selnenor.vault.core.world.generator.theme.Theme;

import net.minecraft.resources.ResourceLocation;

/**
 * The key of a vault theme, with its display name, its colour (as 0xRRGGBB) and the theme per
 * data version.
 */
public class ThemeKey extends NamedKey<ThemeKey, Theme, Version> {

    private final int color;

    public ThemeKey(ResourceLocation id, String name, int color) {
        super(id, name);
        this.color = color;
    }

    public static ThemeKey create(ResourceLocation id, String name, int color) {
        return new ThemeKey(id, name, color);
    }

    public int getColor() {
        return this.color;
    }
}
