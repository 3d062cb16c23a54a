// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.SpawnData (only what the mod uses).
package net.minecraft.world.level;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.random.SimpleWeightedRandomList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** What a spawner spawns: the entity's NBT (with its "id"); written as {entity: {...}}. */
public class SpawnData {
    public static final Codec<SpawnData> f_186559_ = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(SpawnData input, DynamicOps<T> ops, T prefix) {
            Map<String, T> map = new LinkedHashMap<>();
            // Custom spawn rules are never written, and decode always yields none; Minecraft
            // stores them under "custom_spawn_rules" and reads them back.
            map.put("entity", toOps(ops, input.entityToSpawn));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<Pair<SpawnData, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T entity = map.get("entity");
                Tag tag = entity == null ? null : fromOps(ops, entity);
                if (!(tag instanceof CompoundTag compound)) {
                    return DataResult.error("Spawn data has no entity compound");
                }
                return DataResult.success(Pair.of(new SpawnData(compound, Optional.empty()), input));
            });
        }
    };
    public static final Codec<SimpleWeightedRandomList<SpawnData>> f_186560_ = SimpleWeightedRandomList.m_146264_(f_186559_);

    private final CompoundTag entityToSpawn;
    private final Optional<CustomSpawnRules> customSpawnRules;

    public SpawnData(CompoundTag entityToSpawn, Optional<CustomSpawnRules> customSpawnRules) {
        this.entityToSpawn = entityToSpawn;
        this.customSpawnRules = customSpawnRules;
    }

    public CompoundTag m_186567_() {
        return this.entityToSpawn;
    }

    public Optional<CustomSpawnRules> m_186574_() {
        return this.customSpawnRules;
    }

    @SuppressWarnings("unchecked")
    private static <T> T toOps(DynamicOps<T> ops, Tag tag) {
        if (ops instanceof NbtOps) {
            // NBT to NBT: the tag itself, keeping its exact number types.
            return (T) tag.m_6426_();
        }
        if (tag instanceof CompoundTag compound) {
            Map<String, T> map = new LinkedHashMap<>();
            for (String key : compound.m_128431_()) {
                map.put(key, toOps(ops, compound.m_128423_(key)));
            }
            return ops.createMap(map);
        }
        if (tag instanceof CollectionTag<?> collection) {
            List<T> list = new ArrayList<>();
            for (Tag element : collection) {
                list.add(toOps(ops, element));
            }
            return ops.createList(list);
        }
        if (tag instanceof NumericTag numeric) {
            return ops.createNumeric(numeric.m_8103_());
        }
        return ops.createString(tag.m_7916_());
    }

    private static <T> Tag fromOps(DynamicOps<T> ops, T value) {
        if (value instanceof Tag tag) {
            return tag.m_6426_();
        }
        Optional<Map<String, T>> map = ops.getMap(value).result();
        if (map.isPresent()) {
            CompoundTag compound = new CompoundTag();
            map.get().forEach((key, child) -> compound.m_128365_(key, fromOps(ops, child)));
            return compound;
        }
        Optional<List<T>> list = ops.getList(value).result();
        if (list.isPresent()) {
            ListTag listTag = new ListTag();
            for (T child : list.get()) {
                listTag.add(fromOps(ops, child));
            }
            return listTag;
        }
        Optional<String> string = ops.getStringValue(value).result();
        if (string.isPresent()) {
            return StringTag.m_129297_(string.get());
        }
        Number number = ops.getNumberValue(value).result().orElse(0);
        // A number of any other class, such as a JSON parser's, becomes an int tag, cutting off
        // any fraction; Minecraft's conversion keeps fractional values as doubles.
        if (number instanceof Byte b) {
            return ByteTag.m_128266_(b);
        }
        if (number instanceof Short s) {
            return ShortTag.m_129258_(s);
        }
        if (number instanceof Long l) {
            return LongTag.m_128882_(l);
        }
        if (number instanceof Float f) {
            return FloatTag.m_128566_(f);
        }
        if (number instanceof Double d) {
            return DoubleTag.m_128500_(d);
        }
        return IntTag.m_128679_(number.intValue());
    }

    public record CustomSpawnRules(int minBlockLight, int maxBlockLight, int minSkyLight, int maxSkyLight) {
    }
}
