// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.StringTag (only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");
    private final String data;

    private StringTag(String data) {
        Objects.requireNonNull(data, "Null string not allowed");
        this.data = data;
    }

    /** valueOf */
    public static StringTag m_129297_(String data) {
        return data.isEmpty() ? EMPTY : new StringTag(data);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeUTF(this.data);
    }

    @Override
    public byte m_7060_() {
        return TAG_STRING;
    }

    @Override
    public StringTag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return this.data;
    }

    @Override
    public String toString() {
        return m_129303_(this.data);
    }

    /** quoteAndEscape */
    public static String m_129303_(String text) {
        // This stub always quotes with double quotes and escapes each one. Minecraft switches to
        // single quotes when a double quote appears before any single quote.
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof StringTag other && Objects.equals(this.data, other.data);
    }

    @Override
    public int hashCode() {
        return this.data.hashCode();
    }
}
