/*
 * Contract for a menu tab: its name, display name and icon.
 */
package selnenor.vault.client.gui.screen.options;

import selnenor.vault.client.atlas.TextureAtlasRegion;

public interface MenuTab {
    String name();

    String displayName();

    TextureAtlasRegion icon();
}
