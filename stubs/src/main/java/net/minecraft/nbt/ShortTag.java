// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.ShortTag (only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    ShortTag(short data) {
        this.data = data;
    }

    /** valueOf */
    public static ShortTag m_129258_(short data) {
        // Each call makes a new tag here, whereas Minecraft hands out cached instances for values
        // from -128 to 1024. equals still compares by value.
        return new ShortTag(data);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeShort(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ShortTag other && this.data == other.data;
    }

    @Override
    public int hashCode() {
        return Short.hashCode(this.data);
    }

    @Override
    public String m_7916_() {
        return this.data + "s";
    }

    @Override
    public long m_7046_() {
        return (long) this.data;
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
