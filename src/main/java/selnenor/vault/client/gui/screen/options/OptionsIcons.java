package selnenor.vault.client.gui.screen.options;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.init.ModTextureAtlases;

/**
 * Atlas icons for the options surface.
 */
public final class OptionsIcons {
    // Atlas sprites are pulled from the SCREEN atlas.
    public static TextureAtlasRegion of(String name) {
        // Builds the sprite id under gui/screen/options/. For example, of("tab_gear") resolves
        // gui/screen/options/tab_gear in the SCREEN atlas.
        return TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/options/" + name));
    }

    private OptionsIcons() {
    }

    /**
     * Hunter-target icon, the {@code hunter_<target>} sprite.
     */
    public static TextureAtlasRegion hunterTarget(String target) {
        return of("hunter_" + target);
    }

    // --- pickup screen tab icons ---
    public static final TextureAtlasRegion PICKUP_STAR = of("pickup_star");
    /**
     * Greyed / "empty" variant of {@link #PICKUP_STAR}.
     */
    public static final TextureAtlasRegion PICKUP_STAR_OFF = of("pickup_star_off");
    /**
     * These constants are resolved once, when the class initialises.
     */
    public static final TextureAtlasRegion PICKUP_EVERYTHING_ELSE = of("pickup_everything_else");

}
