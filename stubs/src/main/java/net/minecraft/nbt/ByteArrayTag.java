// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.ByteArrayTag (only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    /**
     * Unlike vanilla, which takes a List<Byte>, this stub accepts a list of any Number type and
     * narrows each value with byteValue, so an Integer 300 is stored as 44 rather than being
     * rejected at compile time. Null entries still become 0, as in vanilla.
     */
    public ByteArrayTag(List<? extends Number> values) {
        this.data = new byte[values.size()];
        for (int i = 0; i < this.data.length; i++) {
            Number n = values.get(i);
            this.data[i] = n == null ? 0 : n.byteValue();
        }
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        for (byte v : this.data) {
            output.writeByte(v);
        }
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(this.data.clone());
    }

    /** getAs...Array */
    public byte[] m_128227_() {
        return this.data;
    }

    @Override
    public int size() {
        return this.data.length;
    }

    @Override
    public ByteTag get(int index) {
        return ByteTag.m_128266_(this.data[index]);
    }

    @Override
    public ByteTag set(int index, ByteTag tag) {
        byte old = this.data[index];
        this.data[index] = tag.m_7063_();
        return ByteTag.m_128266_(old);
    }

    @Override
    public void add(int index, ByteTag tag) {
        byte[] copy = Arrays.copyOf(this.data, this.data.length + 1);
        System.arraycopy(copy, index, copy, index + 1, this.data.length - index);
        copy[index] = tag.m_7063_();
        this.data = copy;
    }

    @Override
    public ByteTag remove(int index) {
        byte old = this.data[index];
        byte[] copy = new byte[this.data.length - 1];
        System.arraycopy(this.data, 0, copy, 0, index);
        System.arraycopy(this.data, index + 1, copy, index, this.data.length - index - 1);
        this.data = copy;
        return ByteTag.m_128266_(old);
    }

    @Override
    public boolean m_7615_(int index, Tag tag) {
        if (tag instanceof NumericTag n) {
            this.data[index] = n.m_7063_();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7614_(int index, Tag tag) {
        if (tag instanceof NumericTag n) {
            this.add(index, ByteTag.m_128266_(n.m_7063_()));
            return true;
        }
        return false;
    }

    @Override
    public byte m_7264_() {
        return TAG_BYTE;
    }

    @Override
    public void clear() {
        this.data = new byte[0];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ByteArrayTag other && Arrays.equals(this.data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String m_7916_() {
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < this.data.length; i++) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append(this.data[i]).append("B");
        }
        return sb.append(']').toString();
    }
}
