// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.LongArrayTag (only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    /**
     * Accepts any list of numbers and converts each with longValue, so a double 2.9 is stored as
     * 2; the game's constructor takes only a list of Long.
     */
    public LongArrayTag(List<? extends Number> values) {
        this.data = new long[values.size()];
        for (int i = 0; i < this.data.length; i++) {
            Number n = values.get(i);
            this.data[i] = n == null ? 0 : n.longValue();
        }
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        for (long v : this.data) {
            output.writeLong(v);
        }
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(this.data.clone());
    }

    /** getAs...Array */
    public long[] m_128851_() {
        return this.data;
    }

    @Override
    public int size() {
        return this.data.length;
    }

    @Override
    public LongTag get(int index) {
        return LongTag.m_128882_(this.data[index]);
    }

    @Override
    public LongTag set(int index, LongTag tag) {
        long old = this.data[index];
        this.data[index] = tag.m_7046_();
        return LongTag.m_128882_(old);
    }

    @Override
    public void add(int index, LongTag tag) {
        long[] copy = Arrays.copyOf(this.data, this.data.length + 1);
        System.arraycopy(copy, index, copy, index + 1, this.data.length - index);
        copy[index] = tag.m_7046_();
        this.data = copy;
    }

    @Override
    public LongTag remove(int index) {
        long old = this.data[index];
        long[] copy = new long[this.data.length - 1];
        System.arraycopy(this.data, 0, copy, 0, index);
        System.arraycopy(this.data, index + 1, copy, index, this.data.length - index - 1);
        this.data = copy;
        return LongTag.m_128882_(old);
    }

    @Override
    public boolean m_7615_(int index, Tag tag) {
        if (tag instanceof NumericTag n) {
            this.data[index] = n.m_7046_();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7614_(int index, Tag tag) {
        if (tag instanceof NumericTag n) {
            this.add(index, LongTag.m_128882_(n.m_7046_()));
            return true;
        }
        return false;
    }

    @Override
    public byte m_7264_() {
        return TAG_LONG;
    }

    @Override
    public void clear() {
        this.data = new long[0];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof LongArrayTag other && Arrays.equals(this.data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String m_7916_() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < this.data.length; i++) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append(this.data[i]).append("L");
        }
        return sb.append(']').toString();
    }
}
