/*
 * Serializes lists by handing each element to elementAdapter, which is held as a plain Object and
 * cast by adapter() to the interface each form needs. The methods without a context pass null to
 * the ones that take one. Binary writes put an optional null flag and the size, then the elements.
 * Binary reads take the size, build the list through constructor with a bounded capacity, and add
 * each element through add(), which supplies the default for an empty element or drops it. NBT and
 * JSON carry no flag or size.
 */
package selnenor.vault.core.data.adapter.list;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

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
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * A list written element by element through elementAdapter: in the binary forms the size as a
 * segmented int, then each element; in NBT a list tag; in JSON an array. An element that reads as
 * empty is replaced by the default element when one is given, and dropped otherwise. A form works
 * only if elementAdapter supports it.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ListAdapter<T> implements IComplexAdapter<List<T>, Tag, JsonElement, Object> {

    // Takes an initial capacity and returns a list that must accept add; every read calls it once.
    private final IntFunction<List<T>> constructor;
    // Kept untyped so one element adapter may support only some forms; adapter() checks the form
    // each time it is used.
    private final Object elementAdapter;
    // Called for each element that reads as empty. When this is null such elements are dropped:
    // reading three elements where the second is empty gives a list of two.
    @Nullable
    private final Supplier<T> defaultElement;
    private final boolean nullable;

    public ListAdapter(IntFunction<List<T>> constructor, Object elementAdapter, @Nullable Supplier<T> defaultElement, boolean nullable) {
        this.constructor = constructor;
        this.elementAdapter = elementAdapter;
        this.defaultElement = defaultElement;
        this.nullable = nullable;
    }

    public ListAdapter(IntFunction<List<T>> constructor, Object elementAdapter) {
        this(constructor, elementAdapter, null, false);
    }

    // Keeps the same constructor, element adapter and default; only the null flag is added.
    public ListAdapter<T> asNullable() {
        return new ListAdapter<>(this.constructor, this.elementAdapter, this.defaultElement, true);
    }

    private <A> A adapter(Class<A> type) {
        // Every form method calls this before its null check, so an unsupported form throws even
        // for a null list.
        if (!type.isInstance(this.elementAdapter)) {
            throw new UnsupportedOperationException("Element adapter " + this.elementAdapter.getClass().getSimpleName() + " is no " + type.getSimpleName());
        }

        return (A) this.elementAdapter;
    }

    private void add(List<T> list, Optional<T> element) {
        if (element.isPresent()) {
            list.add(element.get());
        } else if (this.defaultElement != null) {
            list.add(this.defaultElement.get());
        }
    }

    // These overloads pass a null context, for callers that have none.
    public void writeBits(@Nullable List<T> value, BitBuffer buffer) {
        this.writeBits(value, buffer, null);
    }

    public Optional<List<T>> readBits(BitBuffer buffer) {
        return this.readBits(buffer, null);
    }

    public Optional<Tag> writeNbt(@Nullable List<T> value) {
        return this.writeNbt(value, null);
    }

    public Optional<List<T>> readNbt(@Nullable Tag nbt) {
        return this.readNbt(nbt, null);
    }

    public Optional<JsonElement> writeJson(@Nullable List<T> value) {
        return this.writeJson(value, null);
    }

    public Optional<List<T>> readJson(@Nullable JsonElement json) {
        return this.readJson(json, null);
    }

    @Override
    public void writeBits(@Nullable List<T> value, BitBuffer buffer, Object context) {
        IBitAdapter adapter = this.adapter(IBitAdapter.class);

        if (this.nullable) {
            buffer.writeBoolean(value == null);
        }

        if (value == null) {
            return;
        }

        // The full size is written and every element is handed to the element adapter, null ones
        // included, so the reader expects the same count.
        Adapters.INT_SEGMENTED_3.writeBits(value.size(), buffer);

        for (T element : value) {
            adapter.writeBits(element, buffer, context);
        }
    }

    @Override
    public Optional<List<T>> readBits(BitBuffer buffer, Object context) {
        IBitAdapter adapter = this.adapter(IBitAdapter.class);

        if (this.nullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        // The capacity is only a hint from the buffer; the list grows as elements are added.
        List<T> list = this.constructor.apply(buffer.capacityHintFor(size));

        // Exactly size elements are read even when some are dropped, so the buffer stays in step
        // for whatever follows.
        for (int i = 0; i < size; i++) {
            this.add(list, adapter.readBits(buffer, context));
        }

        return Optional.of(list);
    }

    @Override
    public void writeBytes(@Nullable List<T> value, ByteBuf buffer, Object context) {
        IByteAdapter adapter = this.adapter(IByteAdapter.class);

        if (this.nullable) {
            buffer.writeBoolean(value == null);
        }

        if (value == null) {
            return;
        }

        Adapters.INT_SEGMENTED_3.writeBytes(value.size(), buffer);

        for (T element : value) {
            adapter.writeBytes(element, buffer, context);
        }
    }

    @Override
    public Optional<List<T>> readBytes(ByteBuf buffer, Object context) {
        IByteAdapter adapter = this.adapter(IByteAdapter.class);

        if (this.nullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        int size = Adapters.INT_SEGMENTED_3.readBytes(buffer).orElseThrow();
        // The capacity is capped at the readable bytes, so a large size does not preallocate a
        // large list. A size of 1000000 with 64 bytes left starts at capacity 64, and a negative
        // size gives capacity 0 and no elements.
        List<T> list = this.constructor.apply(Math.max(0, Math.min(size, buffer.readableBytes())));

        for (int i = 0; i < size; i++) {
            this.add(list, adapter.readBytes(buffer, context));
        }

        return Optional.of(list);
    }

    @Override
    public void writeData(@Nullable List<T> value, DataOutput data, Object context) throws IOException {
        IDataAdapter adapter = this.adapter(IDataAdapter.class);

        if (this.nullable) {
            data.writeBoolean(value == null);
        }

        if (value == null) {
            return;
        }

        Adapters.INT_SEGMENTED_3.writeData(value.size(), data);

        for (T element : value) {
            adapter.writeData(element, data, context);
        }
    }

    @Override
    public Optional<List<T>> readData(DataInput data, Object context) throws IOException {
        IDataAdapter adapter = this.adapter(IDataAdapter.class);

        if (this.nullable && data.readBoolean()) {
            return Optional.empty();
        }

        int size = Adapters.INT_SEGMENTED_3.readData(data).orElseThrow();
        // DataInput gives no remaining count, so the capacity hint is capped at 1024 instead: size
        // 5 starts at 5 and size 100000 starts at 1024.
        List<T> list = this.constructor.apply(Math.max(0, Math.min(size, 1024)));

        for (int i = 0; i < size; i++) {
            this.add(list, adapter.readData(data, context));
        }

        return Optional.of(list);
    }

    @Override
    public Optional<Tag> writeNbt(@Nullable List<T> value, Object context) {
        INbtAdapter adapter = this.adapter(INbtAdapter.class);

        // NBT has no null flag, so a null list simply gives no tag.
        if (value == null) {
            return Optional.empty();
        }

        ListTag list = new ListTag();

        for (T element : value) {
            // Elements with no NBT form are left out, so the tag list can be shorter than the list
            // and later indexes shift on reading.
            adapter.writeNbt(element, context).ifPresent(tag -> list.add((Tag) tag));
        }

        return Optional.of(list);
    }

    @Override
    public Optional<List<T>> readNbt(@Nullable Tag nbt, Object context) {
        INbtAdapter adapter = this.adapter(INbtAdapter.class);

        // Any tag that is not a list reads as empty, not as an empty list.
        if (!(nbt instanceof ListTag tags)) {
            return Optional.empty();
        }

        List<T> list = this.constructor.apply(tags.size());

        for (int i = 0; i < tags.size(); i++) {
            this.add(list, adapter.readNbt(tags.get(i), context));
        }

        return Optional.of(list);
    }

    @Override
    public Optional<JsonElement> writeJson(@Nullable List<T> value, Object context) {
        IJsonAdapter adapter = this.adapter(IJsonAdapter.class);

        if (value == null) {
            return Optional.empty();
        }

        JsonArray array = new JsonArray();

        for (T element : value) {
            // As in NBT, elements with no JSON form are skipped.
            adapter.writeJson(element, context).ifPresent(json -> array.add((JsonElement) json));
        }

        return Optional.of(array);
    }

    @Override
    public Optional<List<T>> readJson(@Nullable JsonElement json, Object context) {
        IJsonAdapter adapter = this.adapter(IJsonAdapter.class);

        // Anything that is not an array reads as empty.
        if (!(json instanceof JsonArray array)) {
            return Optional.empty();
        }

        List<T> list = this.constructor.apply(array.size());

        for (JsonElement element : array) {
            this.add(list, adapter.readJson(element, context));
        }

        return Optional.of(list);
    }
}
