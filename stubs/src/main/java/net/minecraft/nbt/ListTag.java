// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.ListTag (only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    public ListTag() {
        this(new ArrayList<>(), (byte) 0);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        this.type = this.list.isEmpty() ? 0 : this.list.get(0).m_7060_();
        output.writeByte(this.type);
        output.writeInt(this.list.size());
        for (Tag tag : this.list) {
            tag.m_6434_(output);
        }
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public String m_7916_() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < this.list.size(); i++) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append(this.list.get(i).toString());
        }
        return sb.append(']').toString();
    }

    private void updateTypeAfterRemove() {
        if (this.list.isEmpty()) {
            this.type = 0;
        }
    }

    @Override
    public Tag remove(int index) {
        Tag tag = this.list.remove(index);
        this.updateTypeAfterRemove();
        return tag;
    }

    @Override
    public boolean isEmpty() {
        return this.list.isEmpty();
    }

    /** getCompound */
    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof CompoundTag c) {
            return c;
        }
        return new CompoundTag();
    }

    /** getInt */
    public int m_128763_(int index) {
        return index >= 0 && index < this.list.size() && this.list.get(index) instanceof IntTag t ? t.m_7047_() : 0;
    }

    /** getDouble */
    public double m_128772_(int index) {
        return index >= 0 && index < this.list.size() && this.list.get(index) instanceof DoubleTag t ? t.m_7061_() : 0.0;
    }

    /** getFloat */
    public float m_128775_(int index) {
        return index >= 0 && index < this.list.size() && this.list.get(index) instanceof FloatTag t ? t.m_7057_() : 0.0F;
    }

    /** getString */
    public String m_128778_(int index) {
        if (index >= 0 && index < this.list.size()) {
            Tag tag = this.list.get(index);
            return tag.m_7060_() == TAG_STRING ? tag.m_7916_() : tag.toString();
        }
        return "";
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public Tag get(int index) {
        return this.list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = this.get(index);
        if (!this.m_7615_(index, tag)) {
            throw new UnsupportedOperationException(String.format("Trying to add tag of type %d to list of %d", tag.m_7060_(), this.type));
        }
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!this.m_7614_(index, tag)) {
            throw new UnsupportedOperationException(String.format("Trying to add tag of type %d to list of %d", tag.m_7060_(), this.type));
        }
    }

    @Override
    public boolean m_7615_(int index, Tag tag) {
        if (this.updateType(tag)) {
            this.list.set(index, tag);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7614_(int index, Tag tag) {
        if (this.updateType(tag)) {
            this.list.add(index, tag);
            return true;
        }
        return false;
    }

    private boolean updateType(Tag tag) {
        if (tag.m_7060_() == 0) {
            return false;
        }
        if (this.type == 0) {
            this.type = tag.m_7060_();
            return true;
        }
        return this.type == tag.m_7060_();
    }

    @Override
    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>(this.list.size());
        for (Tag tag : this.list) {
            copy.add(tag.m_6426_());
        }
        return new ListTag(copy, this.type);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ListTag other && this.list.equals(other.list);
    }

    @Override
    public int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public byte m_7264_() {
        return this.type;
    }

    @Override
    public void clear() {
        this.list.clear();
        this.type = 0;
    }
}
