package selnenor.vault.options.types;

/**
 * Which dropped items get a loot beam, and in which look: the classic or modern look by rarity,
 * a custom lowest tier, or no beams at all. Saved by lower-case name.
 */
public enum LootBeamPreset {
    CLASSIC("Classic"),
    MODERN("Modern"),
    CUSTOM("Custom"),
    OFF("Off");

    private final String displayName;

    LootBeamPreset(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return this.displayName;
    }

    /** The preset of this name, ignoring case, or the fallback for an unknown one. */
    public static LootBeamPreset byName(String name, LootBeamPreset fallback) {
        for (LootBeamPreset preset : values()) {
            if (preset.name().equalsIgnoreCase(name)) {
                return preset;
            }
        }
        return fallback;
    }
}
