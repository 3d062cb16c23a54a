// Stand-in for Minecraft 1.18.2: net.minecraft.network.chat.TextColor (only what the mod uses).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import javax.annotation.Nullable;
import java.util.Locale;

public final class TextColor {
    private final int value;
    @Nullable
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    private TextColor(int value) {
        this.value = value;
        this.name = null;
    }

    /** getValue */
    public int m_131265_() {
        return this.value;
    }

    /** serialize */
    public String m_131274_() {
        return this.name != null ? this.name : String.format("#%06X", this.value);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TextColor other && this.value == other.value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.value);
    }

    @Override
    public String toString() {
        return this.m_131274_();
    }

    /** fromLegacyFormat */
    @Nullable
    public static TextColor m_131270_(ChatFormatting format) {
        Integer color = format.m_126665_();
        return color == null ? null : new TextColor(color, format.m_126666_());
    }

    /** fromRgb */
    public static TextColor m_131266_(int value) {
        return new TextColor(value & 0xFFFFFF);
    }

    /** parseColor */
    @Nullable
    public static TextColor m_131268_(String text) {
        if (text.startsWith("#")) {
            try {
                return m_131266_(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // The name is lower-cased first, so "RED" gives the red color here, whereas the game's
        // parseColor looks names up exactly as given and returns null for "RED".
        ChatFormatting format = ChatFormatting.m_126657_(text.toLowerCase(Locale.ROOT));
        return format != null && format.m_126665_() != null ? m_131270_(format) : null;
    }
}
