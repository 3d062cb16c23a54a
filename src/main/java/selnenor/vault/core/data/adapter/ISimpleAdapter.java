/*
 * Lets an adapter that needs no context implement only context-free methods while still serving
 * callers that hold it as an IComplexAdapter. A caller's three-argument call lands in the default
 * override at the bottom, which drops the context and calls the two-argument method; that method
 * is either the implementation's own or the default that throws. So the context may be any object,
 * including null, and it never reaches the implementation. To support a form, an implementation
 * overrides both its write and its read method, since each direction falls back to the throwing
 * default on its own.
 */
package selnenor.vault.core.data.adapter;

import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * An adapter that needs no context. Implementations override the context-free methods of the forms
 * they support; the context-taking methods pass through to them, so a simple adapter can be used
 * wherever a complex one is expected. A form that is not overridden is not supported and throws
 * UnsupportedOperationException.
 */
public interface ISimpleAdapter<T, N extends Tag, J extends JsonElement> extends IComplexAdapter<T, N, J, Object> {

    default void writeBits(@Nullable T value, BitBuffer buffer) {
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + " has no bit form");
    }

    default Optional<T> readBits(BitBuffer buffer) {
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + " has no bit form");
    }

    default void writeBytes(@Nullable T value, ByteBuf buffer) {
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + " has no byte form");
    }

    default Optional<T> readBytes(ByteBuf buffer) {
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + " has no byte form");
    }

    /**
     * The default still declares IOException so that implementations overriding it can throw
     * stream errors without wrapping them.
     */
    default void writeData(@Nullable T value, DataOutput data) throws IOException {
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + " has no data form");
    }

    default Optional<T> readData(DataInput data) throws IOException {
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + " has no data form");
    }

    /**
     * NBT readers reached through here get whatever tag the caller passes, which may be null; how
     * null is treated is up to the overriding method.
     */
    default Optional<N> writeNbt(@Nullable T value) {
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + " has no NBT form");
    }

    default Optional<T> readNbt(@Nullable N nbt) {
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + " has no NBT form");
    }

    default Optional<J> writeJson(@Nullable T value) {
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + " has no JSON form");
    }

    default Optional<T> readJson(@Nullable J json) {
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + " has no JSON form");
    }

    /**
     * The context is dropped here and in every override below; passing a real SyncContext makes no
     * difference to a simple adapter.
     */
    @Override
    default void writeBits(@Nullable T value, BitBuffer buffer, Object context) {
        this.writeBits(value, buffer);
    }

    @Override
    default Optional<T> readBits(BitBuffer buffer, Object context) {
        return this.readBits(buffer);
    }

    @Override
    default void writeBytes(@Nullable T value, ByteBuf buffer, Object context) {
        this.writeBytes(value, buffer);
    }

    @Override
    default Optional<T> readBytes(ByteBuf buffer, Object context) {
        return this.readBytes(buffer);
    }

    @Override
    default void writeData(@Nullable T value, DataOutput data, Object context) throws IOException {
        this.writeData(value, data);
    }

    @Override
    default Optional<T> readData(DataInput data, Object context) throws IOException {
        return this.readData(data);
    }

    @Override
    default Optional<N> writeNbt(@Nullable T value, Object context) {
        return this.writeNbt(value);
    }

    @Override
    default Optional<T> readNbt(@Nullable N nbt, Object context) {
        return this.readNbt(nbt);
    }

    @Override
    default Optional<J> writeJson(@Nullable T value, Object context) {
        return this.writeJson(value);
    }

    @Override
    default Optional<T> readJson(@Nullable J json, Object context) {
        return this.readJson(json);
    }
}
