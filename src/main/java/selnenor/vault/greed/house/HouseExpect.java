package selnenor.vault.greed.house;

/**
 * What a deal expects on the counter: the outline drawn in the empty slot, the placement hint
 * ({@code expect...} word) and the line he says when asking for it ({@code ask...} voice).
 */
public enum HouseExpect {
    SPARKABLE_GEAR("Gear", Outline.GEAR),
    FRESH_GEAR("FreshGear", Outline.GEAR),
    UNSEALED_GEAR("Unsealed", Outline.GEAR),
    SEALED_GEAR("Sealed", Outline.GEAR),
    BRICKED_GEAR("Bricked", Outline.GEAR),
    GREEDY_CARD("Card", Outline.CARD),
    CATALYST("Catalyst", Outline.CATALYST),
    CATALYST_OR_INSCRIPTION("Superable", Outline.CATALYST_OR_INSCRIPTION),
    FOUND_ETCHING("Etching", Outline.ETCHING);

    /** The empty-slot outline shown while the counter is empty. */
    public enum Outline {
        GEAR,
        CARD,
        CATALYST,
        CATALYST_OR_INSCRIPTION,
        ETCHING
    }

    /** The ask suffixes match the expect keys one for one. */
    private final String suffix;
    private final Outline outline;

    HouseExpect(final String suffix, final Outline outline) {
        this.suffix = suffix;
        this.outline = outline;
    }

    public Outline outline() {
        return this.outline;
    }

    /** The placement hint's word key, e.g. "expectGear". */
    public String labelWord() {
        return "expect" + this.suffix;
    }

    /** The voice pool said when the counter asks for the item, e.g. "askGear". */
    public String askVoice() {
        return "ask" + this.suffix;
    }
}
