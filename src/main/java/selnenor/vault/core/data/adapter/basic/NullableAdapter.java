/*
 * Implements the adapter methods once around a set of per-value hooks. The public methods handle
 * the null flag, null input and read failures, then call the subclass's ...Value hooks with a
 * non-null value. The byte form reuses the data form, so subclasses supply only the bit, data, NBT
 * and JSON hooks.
 */
package selnenor.vault.core.data.adapter.basic;

import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;

import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the simple value adapters. In the three binary forms a nullable adapter writes a leading
 * flag that is true when the value is absent; a non-nullable adapter writes the value only. The
 * byte form is the data form written through a ByteBuf stream. NBT and JSON have no flag: null
 * writes nothing.
 */
public abstract class NullableAdapter<T, N extends Tag, J extends JsonElement> implements ISimpleAdapter<T, N, J> {

    /**
     * Fixed at construction; asNullable returns a new flagged adapter rather than changing this
     * one.
     */
    private final boolean nullable;

    protected NullableAdapter(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isNullable() {
        return this.nullable;
    }

    /**
     * The same adapter with a null flag in the binary forms.
     */
    public abstract NullableAdapter<T, N, J> asNullable();

    protected abstract void writeBitsValue(T value, BitBuffer buffer);

    /**
     * A null return is read as empty, so a subclass can report an unknown value this way, as
     * EnumAdapter does.
     */
    protected abstract T readBitsValue(BitBuffer buffer);

    protected abstract void writeDataValue(T value, DataOutput data) throws IOException;

    protected abstract T readDataValue(DataInput data) throws IOException;

    @Nullable
    protected abstract N writeNbtValue(T value);

    protected abstract Optional<T> readNbtValue(N nbt);

    @Nullable
    protected abstract J writeJsonValue(T value);

    protected abstract Optional<T> readJsonValue(J json);

    @Override
    public void writeBits(@Nullable T value, BitBuffer buffer) {
        if (this.nullable) {
            // The flag is true when the value is absent. A non-nullable adapter expects a value
            // here, since its reader always reads one.
            buffer.writeBoolean(value == null);
        }

        if (value != null) {
            this.writeBitsValue(value, buffer);
        }
    }

    @Override
    public Optional<T> readBits(BitBuffer buffer) {
        if (this.nullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        return Optional.ofNullable(this.readBitsValue(buffer));
    }

    @Override
    public void writeBytes(@Nullable T value, ByteBuf buffer) {
        try {
            // The stream writes straight into the ByteBuf, so the byte form matches the data form
            // byte for byte. IOException is rethrown unchecked because the ByteBuf methods declare
            // none.
            this.writeData(value, new ByteBufOutputStream(buffer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Optional<T> readBytes(ByteBuf buffer) {
        try {
            return this.readData(new ByteBufInputStream(buffer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void writeData(@Nullable T value, DataOutput data) throws IOException {
        if (this.nullable) {
            data.writeBoolean(value == null);
        }

        if (value != null) {
            this.writeDataValue(value, data);
        }
    }

    @Override
    public Optional<T> readData(DataInput data) throws IOException {
        // The flag is read only when nullable, the same condition the write used, so both sides
        // must agree on nullability.
        if (this.nullable && data.readBoolean()) {
            return Optional.empty();
        }

        return Optional.ofNullable(this.readDataValue(data));
    }

    @Override
    public Optional<N> writeNbt(@Nullable T value) {
        // The hook may still return null, which gives empty just as a null value does.
        return value == null ? Optional.empty() : Optional.ofNullable(this.writeNbtValue(value));
    }

    @Override
    public Optional<T> readNbt(@Nullable N nbt) {
        if (nbt == null) {
            return Optional.empty();
        }

        // A subclass that fails to cast or parse the tag gets empty instead of an exception. For
        // example, UuidAdapter's UUID.fromString throws IllegalArgumentException on a malformed
        // string, and the read ends here as empty.
        try {
            return this.readNbtValue(nbt);
        } catch (ClassCastException | IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<J> writeJson(@Nullable T value) {
        return value == null ? Optional.empty() : Optional.ofNullable(this.writeJsonValue(value));
    }

    @Override
    public Optional<T> readJson(@Nullable J json) {
        // A JSON null reads as absent, like a missing element.
        if (json == null || json.isJsonNull()) {
            return Optional.empty();
        }

        try {
            return this.readJsonValue(json);
        } catch (ClassCastException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            return Optional.empty();
        }
    }
}
