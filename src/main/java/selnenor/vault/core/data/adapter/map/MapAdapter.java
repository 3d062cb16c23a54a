/*
 * Serializes a map through separate key and value adapters in five formats: bit buffers, Netty
 * byte buffers, DataInput/DataOutput streams, NBT tags and Gson JSON. Each format method first
 * checks that both stored adapters implement that format's adapter interface, and throws
 * UnsupportedOperationException if either does not. The three binary formats write an optional
 * null flag, then the entry count, then each key followed by its value. NBT and JSON instead build
 * a list of objects holding "key" and "value". On read, an empty key or value falls back to its
 * default supplier, and an entry that is still empty is dropped.
 */
package selnenor.vault.core.data.adapter.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.IBitAdapter;
import selnenor.vault.core.data.adapter.IByteAdapter;
import selnenor.vault.core.data.adapter.IComplexAdapter;
import selnenor.vault.core.data.adapter.IDataAdapter;
import selnenor.vault.core.data.adapter.IJsonAdapter;
import selnenor.vault.core.data.adapter.INbtAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Lombok generates a getter for every field below.
 */
@Getter
public class MapAdapter<K, V> implements IComplexAdapter<Map<K, V>, Tag, JsonElement, Object> {

    /**
     * Receives a capacity hint rather than a trusted count: readBytes clamps it to the readable
     * bytes, readBits takes it from the buffer, and the other readers pass the decoded size
     * directly.
     */
    private final IntFunction<Map<K, V>> constructor;
    /**
     * Held as Object; each format method casts it to that format's adapter interface, so one
     * instance can serve only the formats both adapters support.
     */
    private final Object keyAdapter;
    private final Object valueAdapter;
    /**
     * Used on read when the key adapter yields nothing, and in writeNbt/writeJson when the key
     * adapter writes nothing.
     */
    private final Supplier<K> defaultKey;
    private final Supplier<V> defaultValue;
    /**
     * Only the bit, byte and data formats honour this with a leading boolean; NBT and JSON always
     * map null to an empty Optional.
     */
    private final boolean nullable;

    public MapAdapter(IntFunction<Map<K, V>> constructor, Object keyAdapter, Object valueAdapter, Supplier<K> defaultKey, Supplier<V> defaultValue, boolean nullable) {
        this.constructor = constructor;
        this.keyAdapter = keyAdapter;
        this.valueAdapter = valueAdapter;
        this.defaultKey = defaultKey;
        this.defaultValue = defaultValue;
        this.nullable = nullable;
    }

    /**
     * Returns a new adapter sharing the same adapters and suppliers, leaving this one unchanged.
     * Its binary output carries an extra boolean before the count, so writer and reader must both
     * use the nullable form.
     */
    public MapAdapter<K, V> asNullable() {
        return new MapAdapter<>(this.constructor, this.keyAdapter, this.valueAdapter, this.defaultKey, this.defaultValue, true);
    }

    @Override
    public void writeBits(@Nullable Map<K, V> value, BitBuffer buffer, @Nullable Object context) {
        // Both capability checks run before anything is written, so a mismatch leaves the buffer
        // untouched.
        if (!(this.keyAdapter instanceof IBitAdapter keyAdapter)) {
            throw new UnsupportedOperationException();
        }
        if (!(this.valueAdapter instanceof IBitAdapter valueAdapter)) {
            throw new UnsupportedOperationException();
        }

        // The flag is true for a null map and false for a present one.
        if (this.nullable) {
            buffer.writeBoolean(value == null);
        }

        // With nullable false, a null map ends here and nothing at all is written for it.
        if (value == null) {
            return;
        }

        // The count comes first so the reader knows how many pairs to consume. For example, {a=1,
        // b=2} writes 2, then a, 1, b, 2 in the map's iteration order.
        Adapters.INT_SEGMENTED_3.writeBits(value.size(), buffer);

        for (Map.Entry<K, V> entry : value.entrySet()) {
            keyAdapter.writeBits(entry.getKey(), buffer, context);
            valueAdapter.writeBits(entry.getValue(), buffer, context);
        }
    }

    @Override
    public Optional<Map<K, V>> readBits(BitBuffer buffer, @Nullable Object context) {
        if (!(this.keyAdapter instanceof IBitAdapter keyAdapter)) {
            throw new UnsupportedOperationException();
        }
        if (!(this.valueAdapter instanceof IBitAdapter valueAdapter)) {
            throw new UnsupportedOperationException();
        }

        // The flag is read only when nullable, matching the writer; if it is false, decoding
        // continues with the count.
        if (this.nullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        // orElseThrow raises NoSuchElementException if the count cannot be decoded.
        int mapSize = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        Map<K, V> value = this.constructor.apply(buffer.capacityHintFor(mapSize));

        for (int i = 0; i < mapSize; ++i) {
            // Key and value are both read before the presence check, so the buffer stays aligned
            // on the next pair even when this entry is dropped.
            Optional<K> key = keyAdapter.readBits(buffer, context).or(this.defaultKey);
            Optional<V> element = valueAdapter.readBits(buffer, context).or(this.defaultValue);

            if (!key.isPresent() || !element.isPresent()) {
                continue;
            }

            // A repeated key overwrites the earlier value, so the result can hold fewer entries
            // than mapSize.
            value.put(key.get(), element.get());
        }

        return Optional.of(value);
    }

    @Override
    public void writeBytes(@Nullable Map<K, V> value, ByteBuf buffer, @Nullable Object context) {
        if (!(this.keyAdapter instanceof IByteAdapter keyAdapter)) {
            throw new UnsupportedOperationException();
        }
        if (!(this.valueAdapter instanceof IByteAdapter valueAdapter)) {
            throw new UnsupportedOperationException();
        }

        if (this.nullable) {
            buffer.writeBoolean(value == null);
        }

        if (value == null) {
            return;
        }

        Adapters.INT_SEGMENTED_3.writeBytes(value.size(), buffer);

        for (Map.Entry<K, V> entry : value.entrySet()) {
            keyAdapter.writeBytes(entry.getKey(), buffer, context);
            valueAdapter.writeBytes(entry.getValue(), buffer, context);
        }
    }

    @Override
    public Optional<Map<K, V>> readBytes(ByteBuf buffer, @Nullable Object context) {
        // Same layout as readBits; only the capacity hint differs.
        if (!(this.keyAdapter instanceof IByteAdapter keyAdapter)) {
            throw new UnsupportedOperationException();
        }
        if (!(this.valueAdapter instanceof IByteAdapter valueAdapter)) {
            throw new UnsupportedOperationException();
        }

        if (this.nullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        int mapSize = Adapters.INT_SEGMENTED_3.readBytes(buffer).orElseThrow();
        // The hint is clamped to the range zero to readable bytes. For example, a count of 1000
        // with 40 readable bytes gives 40, and a negative count gives 0, so the loop below runs
        // zero times.
        Map<K, V> value = this.constructor.apply(Math.max(0, Math.min(mapSize, buffer.readableBytes())));

        for (int i = 0; i < mapSize; ++i) {
            Optional<K> key = keyAdapter.readBytes(buffer, context).or(this.defaultKey);
            Optional<V> element = valueAdapter.readBytes(buffer, context).or(this.defaultValue);

            if (!key.isPresent() || !element.isPresent()) {
                continue;
            }

            value.put(key.get(), element.get());
        }

        return Optional.of(value);
    }

    @Override
    public void writeData(@Nullable Map<K, V> value, DataOutput data, @Nullable Object context) throws IOException {
        // Mirrors writeBytes over a DataOutput; failures from the stream propagate as IOException.
        if (!(this.keyAdapter instanceof IDataAdapter keyAdapter)) {
            throw new UnsupportedOperationException();
        }
        if (!(this.valueAdapter instanceof IDataAdapter valueAdapter)) {
            throw new UnsupportedOperationException();
        }

        if (this.nullable) {
            data.writeBoolean(value == null);
        }

        if (value == null) {
            return;
        }

        Adapters.INT_SEGMENTED_3.writeData(value.size(), data);

        for (Map.Entry<K, V> entry : value.entrySet()) {
            keyAdapter.writeData(entry.getKey(), data, context);
            valueAdapter.writeData(entry.getValue(), data, context);
        }
    }

    @Override
    public Optional<Map<K, V>> readData(DataInput data, @Nullable Object context) throws IOException {
        if (!(this.keyAdapter instanceof IDataAdapter keyAdapter)) {
            throw new UnsupportedOperationException();
        }
        if (!(this.valueAdapter instanceof IDataAdapter valueAdapter)) {
            throw new UnsupportedOperationException();
        }

        if (this.nullable && data.readBoolean()) {
            return Optional.empty();
        }

        int mapSize = Adapters.INT_SEGMENTED_3.readData(data).orElseThrow();
        // Unlike the buffer readers, the decoded size goes to the constructor unclamped.
        Map<K, V> value = this.constructor.apply(mapSize);

        for (int i = 0; i < mapSize; ++i) {
            Optional<K> key = keyAdapter.readData(data, context).or(this.defaultKey);
            Optional<V> element = valueAdapter.readData(data, context).or(this.defaultValue);

            if (!key.isPresent() || !element.isPresent()) {
                continue;
            }

            value.put(key.get(), element.get());
        }

        return Optional.of(value);
    }

    @Override
    public Optional<Tag> writeNbt(@Nullable Map<K, V> value, @Nullable Object context) {
        if (!(this.keyAdapter instanceof INbtAdapter keyAdapter)) {
            throw new UnsupportedOperationException();
        }
        if (!(this.valueAdapter instanceof INbtAdapter valueAdapter)) {
            throw new UnsupportedOperationException();
        }

        // nullable is not consulted here; a null map simply produces no tag.
        if (value == null) {
            return Optional.empty();
        }

        // Each entry becomes one CompoundTag in this list, in the map's iteration order.
        ListTag list = new ListTag();

        for (Map.Entry<K, V> entry : value.entrySet()) {
            CompoundTag element = new CompoundTag();

            // If the key adapter writes nothing, the default key is encoded instead. If that also
            // yields nothing, orElseThrow raises NoSuchElementException and the whole write fails.
            Tag keyTag = (Tag) keyAdapter.writeNbt(entry.getKey(), context)
                    .orElseGet(() -> keyAdapter.writeNbt(this.defaultKey.get(), context).orElseThrow());
            // The value follows the same fallback as the key, with the same exception when both
            // are empty.
            Tag valueTag = (Tag) valueAdapter.writeNbt(entry.getValue(), context)
                    .orElseGet(() -> valueAdapter.writeNbt(this.defaultValue.get(), context).orElseThrow());

            element.m_128365_("key", keyTag);
            element.m_128365_("value", valueTag);

            list.add(element);
        }

        return Optional.of(list);
    }

    @Override
    public Optional<Map<K, V>> readNbt(@Nullable Tag nbt, @Nullable Object context) {
        if (!(this.keyAdapter instanceof INbtAdapter keyAdapter)) {
            throw new UnsupportedOperationException();
        }
        if (!(this.valueAdapter instanceof INbtAdapter valueAdapter)) {
            throw new UnsupportedOperationException();
        }

        // Any non-list input, including null, yields an empty Optional rather than an exception.
        if (!(nbt instanceof ListTag list)) {
            return Optional.empty();
        }

        Map<K, V> value = this.constructor.apply(list.size());

        for (int i = 0; i < list.size(); ++i) {
            Tag elementTag = list.get(i);
            // List elements that are not compounds are skipped silently.
            if (!(elementTag instanceof CompoundTag compound)) {
                continue;
            }

            Tag keyTag = compound.m_128423_("key");
            Tag valueTag = compound.m_128423_("value");

            // When a tag is missing, the default is not used and the entry is dropped. The default
            // applies only when a tag exists but decodes to nothing.
            Optional<K> key = keyTag != null ? keyAdapter.readNbt(keyTag, context).or(this.defaultKey) : Optional.empty();
            Optional<V> element = valueTag != null ? valueAdapter.readNbt(valueTag, context).or(this.defaultValue) : Optional.empty();

            if (!key.isPresent() || !element.isPresent()) {
                continue;
            }

            value.put(key.get(), element.get());
        }

        return Optional.of(value);
    }

    @Override
    public Optional<JsonElement> writeJson(@Nullable Map<K, V> value, @Nullable Object context) {
        // The checks run even for a null map, so incompatible adapters still throw before the null
        // check.
        if (!(this.keyAdapter instanceof IJsonAdapter keyAdapter)) {
            throw new UnsupportedOperationException();
        }
        if (!(this.valueAdapter instanceof IJsonAdapter valueAdapter)) {
            throw new UnsupportedOperationException();
        }

        if (value == null) {
            return Optional.empty();
        }

        JsonArray array = new JsonArray();

        for (Map.Entry<K, V> entry : value.entrySet()) {
            JsonObject element = new JsonObject();

            // Falls back to the encoded default, and then to null, which Gson's JsonObject.add
            // stores as JsonNull. Unlike writeNbt, this path never throws when the key or value is
            // empty.
            element.add("key", (JsonElement) keyAdapter.writeJson(entry.getKey(), context)
                    .orElseGet(() -> keyAdapter.writeJson(this.defaultKey.get(), context).orElse(null)));
            element.add("value", (JsonElement) valueAdapter.writeJson(entry.getValue(), context)
                    .orElseGet(() -> valueAdapter.writeJson(this.defaultValue.get(), context).orElse(null)));

            array.add(element);
        }

        return Optional.of(array);
    }

    @Override
    public Optional<Map<K, V>> readJson(@Nullable JsonElement json, @Nullable Object context) {
        if (!(this.keyAdapter instanceof IJsonAdapter keyAdapter)) {
            throw new UnsupportedOperationException();
        }
        if (!(this.valueAdapter instanceof IJsonAdapter valueAdapter)) {
            throw new UnsupportedOperationException();
        }

        // A null or non-array input yields an empty Optional.
        if (!(json instanceof JsonArray array)) {
            return Optional.empty();
        }

        Map<K, V> value = this.constructor.apply(array.size());

        for (int i = 0; i < array.size(); ++i) {
            // getAsJsonObject throws IllegalStateException for an element that is not an object,
            // so one malformed entry fails the whole read, unlike readNbt, which skips it.
            JsonObject element = array.get(i).getAsJsonObject();

            JsonElement keyElement = element.get("key");
            JsonElement valueElement = element.get("value");

            // A missing property drops the entry without trying the default. An explicit JSON null
            // arrives as JsonNull rather than Java null, so it is passed to the adapter.
            Optional<K> key = keyElement != null ? keyAdapter.readJson(keyElement, context).or(this.defaultKey) : Optional.empty();
            Optional<V> entryValue = valueElement != null ? valueAdapter.readJson(valueElement, context).or(this.defaultValue) : Optional.empty();

            if (!key.isPresent() || !entryValue.isPresent()) {
                continue;
            }

            value.put(key.get(), entryValue.get());
        }

        return Optional.of(value);
    }

    /**
     * Convenience overloads pass a null context; equivalents exist only for the bit, NBT and JSON
     * formats.
     */
    public void writeBits(@Nullable Map<K, V> value, BitBuffer buffer) {
        this.writeBits(value, buffer, null);
    }

    public Optional<Map<K, V>> readBits(BitBuffer buffer) {
        return this.readBits(buffer, null);
    }

    public Optional<Tag> writeNbt(@Nullable Map<K, V> value) {
        return this.writeNbt(value, null);
    }

    public Optional<Map<K, V>> readNbt(@Nullable Tag nbt) {
        return this.readNbt(nbt, null);
    }

    public Optional<JsonElement> writeJson(@Nullable Map<K, V> value) {
        return this.writeJson(value, null);
    }

    public Optional<Map<K, V>> readJson(@Nullable JsonElement json) {
        return this.readJson(json, null);
    }
}
