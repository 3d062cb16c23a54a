// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.NbtOps (only what the mod uses): NBT as a codec format.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    /** INSTANCE */
    public static final NbtOps f_128958_ = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.f_128534_;
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.m_128500_(value.doubleValue());
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.m_128679_(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.m_128882_(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.m_128566_(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.m_128500_(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.m_128273_(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.m_129297_(value);
    }

    @Override
    public Tag createList(List<Tag> values) {
        // This always builds a ListTag, and an EndTag element makes add throw. Minecraft's NbtOps
        // turns input that is all bytes, all ints or all longs into an array tag, and drops EndTag
        // elements.
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::m_128365_);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.m_8103_()) : DataResult.error("Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag ? DataResult.success(input.m_7916_()) : DataResult.error("Not a string: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof CollectionTag<?> collection) {
            return DataResult.success(new ArrayList<>(collection));
        }
        return DataResult.error("Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (input instanceof CompoundTag compound) {
            Map<String, Tag> map = new LinkedHashMap<>();
            for (String key : compound.m_128431_()) {
                map.put(key, compound.m_128423_(key));
            }
            return DataResult.success(map);
        }
        return DataResult.error("Not a map: " + input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
