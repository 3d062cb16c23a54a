/*
 * Adapts arrays by reusing a ListAdapter backed by ArrayList: on write, the array is viewed as a
 * list and handed to the list adapter, and on read, the list that comes back is copied into a new
 * array made by the supplied constructor. A null array becomes a null list, so null handling and
 * nullability belong to the list adapter, as do the element adapter and the default element.
 * Context-free overloads pass a null context into the context-taking methods, which then forward
 * the context to the list adapter unchanged.
 */
package selnenor.vault.core.data.adapter.array;

import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.IComplexAdapter;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * An array written like a list (see ListAdapter): its size, then each element through
 * elementAdapter. Null elements are written as the adapter writes null.
 */
public class ArrayAdapter<T> implements IComplexAdapter<T[], Tag, JsonElement, Object> {

    /**
     * Must return an array of exactly the requested length, for example String[]::new; toArray
     * relies on this to fill it in place.
     */
    private final IntFunction<T[]> constructor;
    private final ListAdapter<T> list;

    public ArrayAdapter(IntFunction<T[]> constructor, Object elementAdapter, @Nullable Supplier<T> defaultElement, boolean nullable) {
        this.constructor = constructor;
        this.list = new ListAdapter<>(ArrayList::new, elementAdapter, defaultElement, nullable);
    }

    public ArrayAdapter(IntFunction<T[]> constructor, Object elementAdapter) {
        this(constructor, elementAdapter, null, false);
    }

    /**
     * Used only by asNullable, to wrap an already-configured list adapter without rebuilding it
     * from an element adapter.
     */
    private ArrayAdapter(IntFunction<T[]> constructor, ListAdapter<T> list) {
        this.constructor = constructor;
        this.list = list;
    }

    /**
     * Returns a new adapter with the same array constructor around list.asNullable(); this
     * instance is not changed.
     */
    public ArrayAdapter<T> asNullable() {
        return new ArrayAdapter<>(this.constructor, this.list.asNullable());
    }

    private List<T> toList(@Nullable T[] value) {
        // Arrays.asList is a fixed-size view over the same array, so writing does not copy the
        // elements; null passes through as null for the list adapter to handle.
        return value == null ? null : Arrays.asList(value);
    }

    private T[] toArray(List<T> value) {
        // For a list of three elements, constructor.apply(3) gives a length-3 array, which
        // List.toArray fills and returns as is because it is large enough.
        return value.toArray(this.constructor.apply(value.size()));
    }

    /**
     * Only the bit, NBT and JSON forms have context-free overloads here; the byte and data forms
     * are reached only through the context-taking methods.
     */
    public void writeBits(@Nullable T[] value, BitBuffer buffer) {
        this.writeBits(value, buffer, null);
    }

    public Optional<T[]> readBits(BitBuffer buffer) {
        return this.readBits(buffer, null);
    }

    public Optional<Tag> writeNbt(@Nullable T[] value) {
        return this.writeNbt(value, null);
    }

    public Optional<T[]> readNbt(@Nullable Tag nbt) {
        return this.readNbt(nbt, null);
    }

    public Optional<JsonElement> writeJson(@Nullable T[] value) {
        return this.writeJson(value, null);
    }

    public Optional<T[]> readJson(@Nullable JsonElement json) {
        return this.readJson(json, null);
    }

    @Override
    public void writeBits(@Nullable T[] value, BitBuffer buffer, Object context) {
        this.list.writeBits(this.toList(value), buffer, context);
    }

    @Override
    public Optional<T[]> readBits(BitBuffer buffer, Object context) {
        // Optional.map leaves an empty result empty, so toArray only runs when the list adapter
        // produced a list.
        return this.list.readBits(buffer, context).map(this::toArray);
    }

    @Override
    public void writeBytes(@Nullable T[] value, ByteBuf buffer, Object context) {
        this.list.writeBytes(this.toList(value), buffer, context);
    }

    @Override
    public Optional<T[]> readBytes(ByteBuf buffer, Object context) {
        return this.list.readBytes(buffer, context).map(this::toArray);
    }

    @Override
    public void writeData(@Nullable T[] value, DataOutput data, Object context) throws IOException {
        this.list.writeData(this.toList(value), data, context);
    }

    @Override
    public Optional<T[]> readData(DataInput data, Object context) throws IOException {
        return this.list.readData(data, context).map(this::toArray);
    }

    @Override
    public Optional<Tag> writeNbt(@Nullable T[] value, Object context) {
        return this.list.writeNbt(this.toList(value), context);
    }

    @Override
    public Optional<T[]> readNbt(@Nullable Tag nbt, Object context) {
        return this.list.readNbt(nbt, context).map(this::toArray);
    }

    @Override
    public Optional<JsonElement> writeJson(@Nullable T[] value, Object context) {
        return this.list.writeJson(this.toList(value), context);
    }

    @Override
    public Optional<T[]> readJson(@Nullable JsonElement json, Object context) {
        return this.list.readJson(json, context).map(this::toArray);
    }
}
