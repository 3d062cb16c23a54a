/*
 * Serializes a WeightedList as weight/element pairs in five forms: a bit stream, a Netty ByteBuf,
 * DataOutput/DataInput, an NBT list and a JSON array. Every method hands the elements to the one
 * elementAdapter, which must implement the interface for the form in use. That check runs first,
 * so a mismatch throws UnsupportedOperationException even for a null value. The three stream forms
 * share one layout: a presence flag, an INT_SEGMENTED_7 count, then a double weight followed by
 * the element for each entry. Each read must consume these fields in the order its write produced
 * them, and it fills a list obtained from the constructor supplier.
 */
package selnenor.vault.core.data.adapter.util;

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
import selnenor.vault.core.util.WeightedList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public class WeightedListAdapter<T, W extends WeightedList<T>> implements IComplexAdapter<W, ListTag, JsonArray, Object> {
    /**
     * Called once for each read that finds a true presence flag or a non-null input, and the
     * result is filled in place, so a shared instance would collect entries from several reads.
     */
    private final Supplier<W> constructor;
    /**
     * Typed as Object so one field can serve every form; each method pattern-matches it against
     * the adapter interface that form needs.
     */
    private final Object elementAdapter;

    public WeightedListAdapter(Supplier<W> constructor, Object elementAdapter) {
        this.constructor = constructor;
        this.elementAdapter = elementAdapter;
    }

    public Supplier<W> getConstructor() {
        return this.constructor;
    }

    public Object getElementAdapter() {
        return this.elementAdapter;
    }

    @Override
    public void writeBits(@Nullable W value, BitBuffer buffer, @Nullable Object context) {
        if (!(this.elementAdapter instanceof IBitAdapter adapter)) {
            throw new UnsupportedOperationException();
        }

        // A null list is written as a single false flag, which readBits turns back into
        // Optional.empty().
        if (value == null) {
            buffer.writeBoolean(false);
            return;
        }

        buffer.writeBoolean(true);
        // The count comes before the entries so readBits knows how many weight/element pairs to
        // consume.
        Adapters.INT_SEGMENTED_7.writeBits(value.size(), buffer);

        for (Map.Entry<T, Double> entry : value.entrySet()) {
            buffer.writeDouble(entry.getValue());
            adapter.writeBits(entry.getKey(), buffer, context);
        }
    }

    @Override
    public Optional<W> readBits(BitBuffer buffer, @Nullable Object context) {
        if (!(this.elementAdapter instanceof IBitAdapter adapter)) {
            throw new UnsupportedOperationException();
        }

        if (!buffer.readBoolean()) {
            return Optional.empty();
        }

        // A missing count throws NoSuchElementException from orElseThrow rather than yielding an
        // empty list.
        int size = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        W list = this.constructor.get();

        for (int i = 0; i < size; i++) {
            double weight = buffer.readDouble();
            // An element the adapter reports as empty is dropped, but its bits and its weight have
            // already been consumed, so the stream stays aligned. For example, a count of 3 with
            // an empty middle element yields a list of two entries. The unchecked cast relies on
            // the element adapter producing T.
            adapter.readBits(buffer, context).ifPresent(v -> list.put((T) v, weight));
        }

        return Optional.of(list);
    }

    @Override
    public void writeBytes(@Nullable W value, ByteBuf buffer, @Nullable Object context) {
        if (!(this.elementAdapter instanceof IByteAdapter adapter)) {
            throw new UnsupportedOperationException();
        }

        if (value == null) {
            buffer.writeBoolean(false);
            return;
        }

        buffer.writeBoolean(true);
        // Same layout as writeBits, written to a ByteBuf.
        Adapters.INT_SEGMENTED_7.writeBytes(value.size(), buffer);

        for (Map.Entry<T, Double> entry : value.entrySet()) {
            buffer.writeDouble(entry.getValue());
            adapter.writeBytes(entry.getKey(), buffer, context);
        }
    }


    @Override
    public Optional<W> readBytes(ByteBuf buffer, @Nullable Object context) {
        if (!(this.elementAdapter instanceof IByteAdapter adapter)) {
            throw new UnsupportedOperationException();
        }

        if (!buffer.readBoolean()) {
            return Optional.empty();
        }

        int size = Adapters.INT_SEGMENTED_7.readBytes(buffer).orElseThrow();
        W list = this.constructor.get();

        for (int i = 0; i < size; i++) {
            double weight = buffer.readDouble();
            // As in readBits, an empty element is skipped after its bytes have been read.
            adapter.readBytes(buffer, context).ifPresent(v -> list.put((T) v, weight));
        }

        return Optional.of(list);
    }

    @Override
    public void writeData(@Nullable W value, DataOutput data, @Nullable Object context) throws IOException {
        if (!(this.elementAdapter instanceof IDataAdapter adapter)) {
            throw new UnsupportedOperationException();
        }

        // Writes the same false or true presence flag as the bit and byte forms, so the three
        // stream layouts match.
        data.writeBoolean(value != null);

        if (value != null) {
            Adapters.INT_SEGMENTED_7.writeData(value.size(), data);

            for (Map.Entry<T, Double> entry : value.entrySet()) {
                data.writeDouble(entry.getValue());
                adapter.writeData(entry.getKey(), data, context);
            }
        }
    }

    @Override
    public Optional<W> readData(DataInput data, @Nullable Object context) throws IOException {
        if (!(this.elementAdapter instanceof IDataAdapter adapter)) {
            throw new UnsupportedOperationException();
        }

        if (!data.readBoolean()) {
            return Optional.empty();
        }

        int size = Adapters.INT_SEGMENTED_7.readData(data).orElseThrow();
        W list = this.constructor.get();

        for (int i = 0; i < size; i++) {
            double weight = data.readDouble();
            adapter.readData(data, context).ifPresent(v -> list.put((T) v, weight));
        }

        return Optional.of(list);
    }

    @Override
    public Optional<ListTag> writeNbt(@Nullable W value, @Nullable Object context) {
        if (!(this.elementAdapter instanceof INbtAdapter adapter)) {
            throw new UnsupportedOperationException();
        }

        // Unlike the stream forms, a null list yields no tag at all rather than a marker.
        if (value == null) {
            return Optional.empty();
        }

        ListTag listTag = new ListTag();

        for (Map.Entry<T, Double> entry : value.entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128347_("weight", entry.getValue());
            // If the element adapter writes nothing, the compound keeps only its "weight" key.
            // readNbt then skips that entry, so such elements are lost on a round trip.
            adapter.writeNbt(entry.getKey(), context).ifPresent(nbt -> tag.m_128365_("value", (Tag) nbt));
            listTag.add(tag);
        }

        return Optional.of(listTag);
    }

    @Override
    public Optional<W> readNbt(@Nullable ListTag nbt, @Nullable Object context) {
        if (!(this.elementAdapter instanceof INbtAdapter adapter)) {
            throw new UnsupportedOperationException();
        }

        if (nbt == null) {
            return Optional.empty();
        }

        W list = this.constructor.get();

        // No count is stored; the list tag's own size bounds the loop.
        for (int i = 0; i < nbt.size(); i++) {
            CompoundTag tag = nbt.m_128728_(i);
            double weight = tag.m_128459_("weight");
            Tag valueTag = tag.m_128423_("value");

            // Entries lacking a "value" tag are skipped.
            if (valueTag != null) {
                adapter.readNbt(valueTag, context).ifPresent(v -> list.put((T) v, weight));
            }
        }

        return Optional.of(list);
    }

    @Override
    public Optional<JsonArray> writeJson(@Nullable W value, @Nullable Object context) {
        if (!(this.elementAdapter instanceof IJsonAdapter adapter)) {
            throw new UnsupportedOperationException();
        }

        if (value == null) {
            return Optional.empty();
        }

        JsonArray array = new JsonArray();

        for (Map.Entry<T, Double> entry : value.entrySet()) {
            JsonObject object = new JsonObject();
            object.addProperty("weight", entry.getValue());
            adapter.writeJson(entry.getKey(), context).ifPresent(json -> object.add("value", (JsonElement) json));
            array.add(object);
        }

        return Optional.of(array);
    }

    @Override
    public Optional<W> readJson(@Nullable JsonArray json, @Nullable Object context) {
        if (!(this.elementAdapter instanceof IJsonAdapter adapter)) {
            throw new UnsupportedOperationException();
        }

        if (json == null) {
            return Optional.empty();
        }

        W list = this.constructor.get();

        for (int i = 0; i < json.size(); i++) {
            // Each array element must be a JSON object with a "weight" member. getAsJsonObject
            // throws on any other kind of element, and a missing "weight" makes get return null,
            // so getAsDouble throws NullPointerException.
            JsonObject object = json.get(i).getAsJsonObject();
            double weight = object.get("weight").getAsDouble();
            JsonElement valueElement = object.get("value");

            // Only "value" may be absent; such entries are dropped, mirroring readNbt.
            if (valueElement != null) {
                adapter.readJson(valueElement, context).ifPresent(v -> list.put((T) v, weight));
            }
        }

        return Optional.of(list);
    }

    /**
     * These overloads pass a null context to the three-argument methods.
     */
    public void writeBits(@Nullable W value, BitBuffer buffer) {
        this.writeBits(value, buffer, null);
    }

    public Optional<W> readBits(BitBuffer buffer) {
        return this.readBits(buffer, null);
    }

    public Optional<ListTag> writeNbt(@Nullable W value) {
        return this.writeNbt(value, null);
    }

    public Optional<W> readNbt(@Nullable ListTag nbt) {
        return this.readNbt(nbt, null);
    }

    public Optional<JsonArray> writeJson(@Nullable W value) {
        return this.writeJson(value, null);
    }

    public Optional<W> readJson(@Nullable JsonArray json) {
        return this.readJson(json, null);
    }
}
