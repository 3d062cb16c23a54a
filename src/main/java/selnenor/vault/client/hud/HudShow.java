/*
 * Lists the visibility modes an element can use and gives each a menu label; byName turns a saved
 * string back into a constant.
 */
package selnenor.vault.client.hud;

import selnenor.vault.init.ModKeybinds;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;

/**
 * When a HUD element appears - the "show" value of an element.
 * Not every element supports every value.
 */
public enum HudShow {
    /**
     * Saved values are matched against constant names in byName, so renaming a constant makes old
     * saves read as null.
     */
    ALWAYS("Always"),
    IN_VAULTS("In vaults"),
    HOLD_KEY(null),
    /** Show for a while after the element's state changes. */
    WHEN_CHANGED("When it changes"),

    TOGGLE_KEY(null),
    DURABILITY_LOW("Durability low"),

    DURABILITY_VERY_LOW("Durability very low"),
    NEAR_PORTAL("Near a portal"),
    /** Show only while the map key is held. */
    HOLD_MAP_KEY("Hold the map key"),
    /** Show or hide with the map key. */
    TOGGLE_MAP_KEY("Toggle with the map key"),
    /** Hide the element. */
    OFF("Off");

    /**
     * How long WHEN_CHANGED keeps a state on screen after it last changed.
     */
    public static final long WHEN_CHANGED_MS = 5000;

    /** Null for hold/toggle, which name their bound key at runtime instead. */
    private final @Nullable String fixedLabel;

    HudShow(@Nullable String fixedLabel) {
        this.fixedLabel = fixedLabel;
    }

    public String label() {
        // Labels for the two key-based modes are built on each call, so a rebinding shows up the
        // next time the label is asked for.
        if (this == HOLD_KEY) return "Hold " + keyName(ModKeybinds.holdShowHud);
        if (this == TOGGLE_KEY) return "Toggle key (" + keyName(ModKeybinds.toggleHudPieces) + ")";
        // Every other constant has a non-null label, so the name() fallback is only reached if a
        // constant is added with null.
        return fixedLabel == null ? name() : fixedLabel;
    }

    private static String keyName(@Nullable KeyMapping key) {
        if (key == null || key.m_90862_()) return "not bound";
        return key.m_90863_().getString();
    }

    /** Parses a saved value. Unknown names read as null, never as an error. */
    public static @Nullable HudShow byName(@Nullable String name) {
        if (name == null) return null;
        for (HudShow show : values()) {
            // Case is ignored, so "always" and "ALWAYS" both give ALWAYS.
            if (show.name().equalsIgnoreCase(name)) return show;
        }
        return null;
    }
}
