// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.ByteTag (only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    ByteTag(byte data) {
        this.data = data;
    }

    public static final ByteTag f_128259_ = new ByteTag((byte) 0);
    public static final ByteTag f_128260_ = new ByteTag((byte) 1);

    /** valueOf(boolean) */
    public static ByteTag m_128273_(boolean value) {
        return value ? f_128260_ : f_128259_;
    }

    /** valueOf */
    public static ByteTag m_128266_(byte data) {
        // This returns a new tag on each call, while the game hands out one cached tag per byte
        // value, so == between equal tags holds there but not here.
        return new ByteTag(data);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeByte(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ByteTag other && this.data == other.data;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(this.data);
    }

    @Override
    public String m_7916_() {
        return this.data + "b";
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
        return this.data;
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
