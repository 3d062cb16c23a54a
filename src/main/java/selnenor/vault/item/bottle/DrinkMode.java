package selnenor.vault.item.bottle;

import java.util.Arrays;

/** How a bottle is drunk: by key only, or automatically below a share of max health. */
public enum DrinkMode {

    /**
     * The constants' order is the order next() cycles through, so reordering them changes what
     * pressing through modes does.
     */
    BELOW_25("below_25", "Below 25% health", 0x55FF55, 0.25),
    BELOW_50("below_50", "Below 50% health", 0xFFAA00, 0.50),
    /**
     * A negative share marks a mode that never auto-drinks; getAutoDrinkHealthShare turns it into
     * an empty value.
     */
    KEY("key", "Manual Key", 0x55FFFF, -1.0);

    /** The mode used for absent or unknown ids. */
    public static final DrinkMode DEFAULT = BELOW_25;

    private final String id;
    private final String displayName;
    private final int color;
    /** The health share this mode drinks below, or -1 when it never auto-drinks. */
    private final double healthShare;

    DrinkMode(String id, String displayName, int color, double healthShare) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
        this.healthShare = healthShare;
    }

    public String getId() {
        return this.id;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public int getColor() {
        return this.color;
    }

    /** The health a player must be below (as a share of max health) to auto-drink, if this mode does so. */
    public java.util.OptionalDouble getAutoDrinkHealthShare() {
        // Any negative share counts as "no threshold", not only -1.
        return this.healthShare < 0.0 ? java.util.OptionalDouble.empty() : java.util.OptionalDouble.of(this.healthShare);
    }

    /** The next mode in declaration order, wrapping past the last one. */
    public DrinkMode next() {
        DrinkMode[] modes = DrinkMode.values();

        // The last mode wraps to the first: KEY has ordinal 2, and (2 + 1) % 3 = 0 gives BELOW_25.
        return modes[(this.ordinal() + 1) % modes.length];
    }

    /** The mode with the given id, or {@link #DEFAULT} for an absent or unknown id. */
    public static DrinkMode byId(String id) {
        // A null id matches no mode, because String.equals(null) is false, so it also falls back
        // to DEFAULT.
        return Arrays.stream(DrinkMode.values())
            .filter(mode -> mode.id.equals(id))
            .findFirst()
            .orElse(DEFAULT);
    }
}
