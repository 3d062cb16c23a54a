package selnenor.vault.container;

/**
 * Tabs of the Artisan Station, each with its display title.
 */
public enum ArtisanTab {
    MODIFY("Modify"),
    CRAFT("Craft Affixes"),
    SEAL("Seal"),
    LEVEL_UP("Level Up");

    private final String title;

    ArtisanTab(String title) {
        this.title = title;
    }

    public String title() {
        return this.title;
    }
}
