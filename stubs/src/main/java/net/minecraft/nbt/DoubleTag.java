// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.DoubleTag (only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    DoubleTag(double data) {
        this.data = data;
    }

    /** valueOf */
    public static DoubleTag m_128500_(double data) {
        // Every call builds a new tag, whereas Minecraft's valueOf returns one shared instance for
        // 0.0, so identity checks on zero tags differ.
        return new DoubleTag(data);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeDouble(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DoubleTag other && this.data == other.data;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.data);
    }

    @Override
    public String m_7916_() {
        return this.data + "d";
    }

    @Override
    public long m_7046_() {
        return (long) Math.floor(this.data);
    }

    @Override
    public int m_7047_() {
        return (int) Math.floor(this.data);
    }

    @Override
    public short m_7053_() {
        return (short) ((int) Math.floor(this.data));
    }

    @Override
    public byte m_7063_() {
        return (byte) ((int) Math.floor(this.data));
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
