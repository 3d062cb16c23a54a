/*
 * Names the screen-atlas regions for ability nodes: four background frames for node states plus
 * the level badge. Each is resolved once, when the class loads, from a name under gui/screen/.
 */
package selnenor.vault.client.gui.screen.player.legacy.widget;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.init.ModTextureAtlases;

/**
 * The screen-atlas parts of an ability node: its background frames and the badge its level is
 * written on.
 */
public final class AbilityNodeTextures {
    public static final TextureAtlasRegion NODE_BACKGROUND = region("ability_node_background");
    public static final TextureAtlasRegion NODE_BACKGROUND_HOVERED = region("ability_node_background_hovered");
    public static final TextureAtlasRegion NODE_BACKGROUND_SELECTED = region("ability_node_background_selected");
    public static final TextureAtlasRegion NODE_BACKGROUND_LOCKED = region("ability_node_background_locked");
    public static final TextureAtlasRegion NODE_BACKGROUND_LEVEL = region("ability_node_background_level");

    private AbilityNodeTextures() {
    }

    /**
     * Callers give only the base name; the gui/screen/ prefix and the SCREEN atlas are added here,
     * so every region shares one folder and one atlas.
     */
    private static TextureAtlasRegion region(String name) {
        return TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/" + name));
    }
}
