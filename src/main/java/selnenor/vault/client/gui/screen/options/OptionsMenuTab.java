/*
 * Fixed set of options sidebar tabs. Each constant stores a display name and an icon region looked
 * up through OptionsIcons from its sprite name. MenuTab's name() is satisfied by the enum's own
 * constant name.
 */
package selnenor.vault.client.gui.screen.options;

import selnenor.vault.client.atlas.TextureAtlasRegion;

/**
 * The sidebar's tabs, each a display name and an icon, in sidebar order.
 */
public enum OptionsMenuTab implements MenuTab {
    GEAR("Gear and Tooltips", "tab_gear"),
    COMBAT("Combat", "tab_combat"),
    EFFECTS("Effects", "tab_effects"),
    VAULT("Vault", "tab_vault"),
    HUNTER("Hunter", "tab_hunter"),
    HUD("HUD", "tab_hud"),
    PICKUPS("Pickups", "tab_pickups"),
    SOUNDS("Sounds", "tab_sounds");

    private final String displayName;
    private final TextureAtlasRegion icon;

    OptionsMenuTab(String displayName, String iconName) {
        this.displayName = displayName;
        // The region is built once per constant, so icon() returns the same instance on every
        // call.
        this.icon = OptionsIcons.of(iconName);
    }

    @Override
    public String displayName() {
        return this.displayName;
    }

    @Override
    public TextureAtlasRegion icon() {
        return this.icon;
    }
}
