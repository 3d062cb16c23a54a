// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.IntArrayTag (only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    /**
     * Accepts any list of numbers and narrows each with intValue, so a long such as 4294967297 is
     * stored as 1; the game's constructor takes only a list of Integer.
     */
    public IntArrayTag(List<? extends Number> values) {
        this.data = new int[values.size()];
        for (int i = 0; i < this.data.length; i++) {
            Number n = values.get(i);
            this.data[i] = n == null ? 0 : n.intValue();
        }
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        for (int v : this.data) {
            output.writeInt(v);
        }
    }

    @Override
    public byte m_7060_() {
        return TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(this.data.clone());
    }

    /** getAs...Array */
    public int[] m_128648_() {
        return this.data;
    }

    @Override
    public int size() {
        return this.data.length;
    }

    @Override
    public IntTag get(int index) {
        return IntTag.m_128679_(this.data[index]);
    }

    @Override
    public IntTag set(int index, IntTag tag) {
        int old = this.data[index];
        this.data[index] = tag.m_7047_();
        return IntTag.m_128679_(old);
    }

    @Override
    public void add(int index, IntTag tag) {
        int[] copy = Arrays.copyOf(this.data, this.data.length + 1);
        System.arraycopy(copy, index, copy, index + 1, this.data.length - index);
        copy[index] = tag.m_7047_();
        this.data = copy;
    }

    @Override
    public IntTag remove(int index) {
        int old = this.data[index];
        int[] copy = new int[this.data.length - 1];
        System.arraycopy(this.data, 0, copy, 0, index);
        System.arraycopy(this.data, index + 1, copy, index, this.data.length - index - 1);
        this.data = copy;
        return IntTag.m_128679_(old);
    }

    @Override
    public boolean m_7615_(int index, Tag tag) {
        if (tag instanceof NumericTag n) {
            this.data[index] = n.m_7047_();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7614_(int index, Tag tag) {
        if (tag instanceof NumericTag n) {
            this.add(index, IntTag.m_128679_(n.m_7047_()));
            return true;
        }
        return false;
    }

    @Override
    public byte m_7264_() {
        return TAG_INT;
    }

    @Override
    public void clear() {
        this.data = new int[0];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IntArrayTag other && Arrays.equals(this.data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String m_7916_() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < this.data.length; i++) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append(this.data[i]);
        }
        return sb.append(']').toString();
    }
}
