/*
 * Lists the colour-blind display modes, cycles through them in order, and gives each one a
 * lowercase serialized name plus a readable display name.
 */
package selnenor.vault.client.render;

import java.util.Locale;

import javax.annotation.Nonnull;

import net.minecraft.util.StringRepresentable;

public enum ColorBlindMode implements StringRepresentable {
    NONE("None"),
    DEUTERANOPIA("Deuteranopia"),
    PROTANOPIA("Protanopia"),
    TRITANOPIA("Tritanopia");

    private final String displayName;

    ColorBlindMode(String displayName) {
        this.displayName = displayName;
    }

    public ColorBlindMode next() {
        ColorBlindMode[] modes = values();
        // The modulo wraps around, so TRITANOPIA is followed by NONE.
        return modes[(this.ordinal() + 1) % modes.length];
    }

    @Override
    @Nonnull
    public String m_7912_() {
        // Locale.ROOT keeps the serialized name the same whatever the system locale is.
        return this.name().toLowerCase(Locale.ROOT);
    }

    public String getDisplayName() {
        return this.displayName;
    }

}
