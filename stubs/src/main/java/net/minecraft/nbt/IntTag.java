// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.IntTag (only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    IntTag(int data) {
        this.data = data;
    }

    /** valueOf */
    public static IntTag m_128679_(int data) {
        // Every call builds a new tag, whereas Minecraft's valueOf returns cached instances for
        // -128 to 1024, so == on equal small tags is false here but true there.
        return new IntTag(data);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_INT;
    }

    @Override
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IntTag other && this.data == other.data;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.data);
    }

    @Override
    public String m_7916_() {
        return this.data + "";
    }

    @Override
    public long m_7046_() {
        return (long) this.data;
    }

    @Override
    public int m_7047_() {
        return this.data;
    }

    @Override
    public short m_7053_() {
        return (short) (this.data);
    }

    @Override
    public byte m_7063_() {
        return (byte) (this.data);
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
