package selnenor.vault.unlock;

/**
 * The kinds of things a player can "unlock" for public display — transmogs,
 * titles, emblems and the like. Each kind carries its own phrasing so single
 * announcements and batched chat lines read naturally.
 */
public enum UnlockKind {
    /**
     * Declaration order sets the order of counts and hover sections in batched lines.
     */
    TRANSMOG("transmog", "transmogs", "Transmogs"),
    TITLE("title", "titles", "Titles"),
    EMBLEM("emblem", "emblems", "Emblems"),
    TRAIL("trail", "trails", "Trails"),
    TRINKET("trinket", "trinkets", "Trinkets"),
    RELIC("relic", "relics", "Relics"),
    THEME("theme", "themes", "Themes"),
    COMPANION_VARIANT("companion variant", "companion variants", "Companion variants"),
    DECK_RECIPE("deck recipe", "deck recipes", "Deck recipes"),
    MODIFIER("modifier", "modifiers", "Modifiers"),
    ALCHEMY_EFFECT("alchemy effect", "alchemy effects", "Alchemy effects");

    private final String singular;
    private final String plural;
    private final String heading;

    UnlockKind(String singular, String plural, String heading) {
        this.singular = singular;
        this.plural = plural;
        this.heading = heading;
    }

    /** The kind name for a single unlock ("deck recipe"), as used in prose. */
    public String singular() {
        return this.singular;
    }

    /** A counted phrase for batched lines: {@code "1 trail"}, {@code "3 trinkets"}. */
    public String countText(int count) {
        // Only exactly 1 uses the singular form. countText(1) gives "1 trail", countText(0) gives
        // "0 trails", and countText(3) gives "3 trails".
        return count + " " + (count == 1 ? this.singular : this.plural);
    }

    /** The hover-tooltip section title for this kind: {@code "Deck recipes"}. */
    public String heading() {
        return this.heading;
    }
}
