// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.LongTag (only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    LongTag(long data) {
        this.data = data;
    }

    /** valueOf */
    public static LongTag m_128882_(long data) {
        // Every call builds a new tag, whereas Minecraft's valueOf returns cached instances for
        // -128 to 1024, so == on equal small tags is false here but true there.
        return new LongTag(data);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeLong(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG;
    }

    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof LongTag other && this.data == other.data;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.data);
    }

    @Override
    public String m_7916_() {
        return this.data + "L";
    }

    @Override
    public long m_7046_() {
        return this.data;
    }

    @Override
    public int m_7047_() {
        return (int) this.data;
    }

    @Override
    public short m_7053_() {
        return (short) ((int) this.data);
    }

    @Override
    public byte m_7063_() {
        return (byte) ((int) this.data);
    }

    @Override
    public double m_7061_() {
        return this.data;
    }

    @Override
    public float m_7057_() {
        return (float) this.data;
    }

    @Override
    public Number m_8103_() {
        return this.data;
    }
}
