/*
 * Lists the five tabs of the World Rules menu. Each tab keeps the label it shows and an icon
 * region looked up once through OptionsIcons when the constant is created, and WorldRules files
 * each rule row under one of them.
 */
package selnenor.vault.client.gui.screen.options;

import selnenor.vault.client.atlas.TextureAtlasRegion;

/** The tabs in the World Rules menu. */
public enum WorldRulesTab implements MenuTab {

    GENERAL("General", "rules_general"),
    CRYSTAL("Crystal", "rules_crystal"),
    COOP("Co-op", "rules_coop"),
    SPECTATOR("Spectator", "rules_spectator"),
    MISC("Misc", "rules_misc");

    private final String displayName;
    private final TextureAtlasRegion icon;

    WorldRulesTab(String displayName, String iconName) {
        this.displayName = displayName;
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
