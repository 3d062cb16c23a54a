// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.Tag (only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int OBJECT_HEADER = 64;
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    /** write */
    void m_6434_(DataOutput output) throws IOException;

    /** getId */
    byte m_7060_();

    /** copy */
    Tag m_6426_();

    /** getAsString (SNBT form for containers, the raw text for strings) */
    default String m_7916_() {
        return this.toString();
    }
}
