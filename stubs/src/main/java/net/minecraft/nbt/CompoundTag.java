// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.CompoundTag (only what the mod uses).
package net.minecraft.nbt;

import javax.annotation.Nullable;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    protected CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public CompoundTag() {
        this(new HashMap<>());
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> e : this.tags.entrySet()) {
            Tag tag = e.getValue();
            output.writeByte(tag.m_7060_());
            if (tag.m_7060_() != 0) {
                output.writeUTF(e.getKey());
                tag.m_6434_(output);
            }
        }
        output.writeByte(0);
    }

    /** getAllKeys */
    public Set<String> m_128431_() {
        return this.tags.keySet();
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    /** size */
    public int m_128440_() {
        return this.tags.size();
    }

    /** put */
    @Nullable
    public Tag m_128365_(String key, Tag value) {
        if (value == null) {
            throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        }
        return this.tags.put(key, value);
    }

    /** putByte */
    public void m_128344_(String key, byte value) {
        this.tags.put(key, ByteTag.m_128266_(value));
    }

    /** putShort */
    public void m_128376_(String key, short value) {
        this.tags.put(key, ShortTag.m_129258_(value));
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        this.tags.put(key, IntTag.m_128679_(value));
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        this.tags.put(key, LongTag.m_128882_(value));
    }

    /** putUUID */
    public void m_128362_(String key, UUID value) {
        this.tags.put(key, NbtUtils.m_129226_(value));
    }

    /** getUUID */
    public UUID m_128342_(String key) {
        return NbtUtils.m_129233_(this.m_128423_(key));
    }

    /** hasUUID */
    public boolean m_128403_(String key) {
        Tag tag = this.m_128423_(key);
        return tag instanceof IntArrayTag a && a.m_128648_().length == 4;
    }

    /** putFloat */
    public void m_128350_(String key, float value) {
        this.tags.put(key, FloatTag.m_128566_(value));
    }

    /** putDouble */
    public void m_128347_(String key, double value) {
        this.tags.put(key, DoubleTag.m_128500_(value));
    }

    /** putString */
    public void m_128359_(String key, String value) {
        this.tags.put(key, StringTag.m_129297_(value));
    }

    /** putIntArray */
    public void m_128385_(String key, int[] value) {
        this.tags.put(key, new IntArrayTag(value));
    }

    /** putIntArray(List) */
    public void m_128408_(String key, List<Integer> value) {
        this.tags.put(key, new IntArrayTag(value));
    }

    /** putLongArray */
    public void m_128388_(String key, long[] value) {
        this.tags.put(key, new LongArrayTag(value));
    }

    /** putBoolean */
    public void m_128379_(String key, boolean value) {
        this.tags.put(key, ByteTag.m_128273_(value));
    }

    /** get */
    @Nullable
    public Tag m_128423_(String key) {
        return this.tags.get(key);
    }

    /** getTagType */
    public byte m_128435_(String key) {
        Tag tag = this.tags.get(key);
        return tag == null ? 0 : tag.m_7060_();
    }

    /** contains */
    public boolean m_128441_(String key) {
        return this.tags.containsKey(key);
    }

    /** contains(key, type) */
    public boolean m_128425_(String key, int type) {
        int actual = this.m_128435_(key);
        if (actual == type) {
            return true;
        }
        if (type != TAG_ANY_NUMERIC) {
            return false;
        }
        return actual == TAG_BYTE || actual == TAG_SHORT || actual == TAG_INT || actual == TAG_LONG || actual == TAG_FLOAT || actual == TAG_DOUBLE;
    }

    private NumericTag numeric(String key) {
        return this.tags.get(key) instanceof NumericTag n ? n : null;
    }

    /** getByte */
    public byte m_128445_(String key) {
        NumericTag n = this.numeric(key);
        return n == null ? 0 : n.m_7063_();
    }

    /** getShort */
    public short m_128448_(String key) {
        NumericTag n = this.numeric(key);
        return n == null ? 0 : n.m_7053_();
    }

    /** getInt */
    public int m_128451_(String key) {
        NumericTag n = this.numeric(key);
        return n == null ? 0 : n.m_7047_();
    }

    /** getLong */
    public long m_128454_(String key) {
        NumericTag n = this.numeric(key);
        return n == null ? 0L : n.m_7046_();
    }

    /** getFloat */
    public float m_128457_(String key) {
        NumericTag n = this.numeric(key);
        return n == null ? 0.0F : n.m_7057_();
    }

    /** getDouble */
    public double m_128459_(String key) {
        NumericTag n = this.numeric(key);
        return n == null ? 0.0 : n.m_7061_();
    }

    /** getString */
    public String m_128461_(String key) {
        Tag tag = this.tags.get(key);
        return tag instanceof StringTag ? tag.m_7916_() : "";
    }

    /** getIntArray */
    public int[] m_128465_(String key) {
        return this.tags.get(key) instanceof IntArrayTag t ? t.m_128648_() : new int[0];
    }

    /** getLongArray */
    public long[] m_128467_(String key) {
        return this.tags.get(key) instanceof LongArrayTag t ? t.m_128851_() : new long[0];
    }

    /** getCompound */
    public CompoundTag m_128469_(String key) {
        return this.tags.get(key) instanceof CompoundTag t ? t : new CompoundTag();
    }

    /** getList */
    public ListTag m_128437_(String key, int type) {
        if (this.tags.get(key) instanceof ListTag list) {
            if (!list.isEmpty() && list.m_7264_() != type) {
                return new ListTag();
            }
            return list;
        }
        return new ListTag();
    }

    /** getBoolean */
    public boolean m_128471_(String key) {
        return this.m_128445_(key) != 0;
    }

    /** remove */
    public void m_128473_(String key) {
        this.tags.remove(key);
    }

    /** isEmpty */
    public boolean m_128456_() {
        return this.tags.isEmpty();
    }

    @Override
    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new HashMap<>();
        this.tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }

    /** merge */
    public CompoundTag m_128391_(CompoundTag other) {
        for (String key : other.tags.keySet()) {
            Tag tag = other.tags.get(key);
            if (tag.m_7060_() == TAG_COMPOUND) {
                if (this.m_128425_(key, TAG_COMPOUND)) {
                    this.m_128469_(key).m_128391_((CompoundTag) tag);
                } else {
                    this.m_128365_(key, tag.m_6426_());
                }
            } else {
                this.m_128365_(key, tag.m_6426_());
            }
        }
        return this;
    }

    @Override
    public String m_7916_() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : new java.util.TreeMap<>(this.tags).entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            String key = e.getKey();
            sb.append(key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.m_129303_(key)).append(':').append(e.getValue().toString());
        }
        return sb.append('}').toString();
    }

    @Override
    public String toString() {
        return this.m_7916_();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CompoundTag other && this.tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }
}
