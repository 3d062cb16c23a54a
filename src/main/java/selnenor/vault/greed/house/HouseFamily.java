package selnenor.vault.greed.house;

/**
 * The families the house's deals fall into. Each family has its own weight and lean in the
 * tuning, found under its key.
 */
public enum HouseFamily {
    DRIP("drip", "The Drip"),
    SMITHS("smiths", "The Smiths"),
    CARDS("cards", "Cards"),
    CATALYSTS("catalysts", "Catalysts"),
    ETCHINGS("etchings", "Etchings");

    private final String key;
    private final String displayName;

    HouseFamily(final String key, final String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    /** The key the family's tuning is stored under. */
    public String key() {
        return this.key;
    }

    /** Shown under a deal's title in its tooltip. */
    public String displayName() {
        return this.displayName;
    }
}
