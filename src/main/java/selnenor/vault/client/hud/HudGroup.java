/*
 * Lists the editor sections that pieces are sorted into. Each constant carries a short tab label
 * and a longer section heading, which differ only for VAULT, LISTS and CURRENCY. HudLayout saves
 * hidden groups by lowercased constant name and matches them case-insensitively on read, so
 * renaming a constant drops it from saved settings.
 */
package selnenor.vault.client.hud;

/**
 * Which section of the HUD editor a piece sits under.
 */
public enum HudGroup {

    /** The player's own stats. */
    PLAYER("Player", "Player"),

    /** Ability readouts. */
    ABILITIES("Abilities", "Abilities"),

    /** Status effects. */
    EFFECTS("Effects", "Effects"),

    /** Pieces about the vault itself. */
    VAULT("Vault", "In the Vault"),

    /** What the held and worn gear does. */
    GEAR("Gear", "Gear"),

    /** Running lists and feeds. */
    LISTS("Lists", "Feeds and Lists"),

    /** Currency counters. */
    CURRENCY("Currency", "Currencies"),

    /** Pieces added by installed addons. */
    ADDONS("Addons", "Addons");

    // The short name for a tab, and the longer name a section heads its card with.
    private final String shortName;
    private final String title;

    HudGroup(String shortName, String title) {
        this.shortName = shortName;
        this.title = title;
    }

    /** The short name, for the tab the title has to fit on. */
    public String shortName() {
        return this.shortName;
    }

    /** The longer name a section heads its card with. */
    public String title() {
        return this.title;
    }
}
