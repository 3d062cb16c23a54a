/*
 * Bridges the adapter interface to values that serialize themselves. Each write hands the value to
 * its own matching write method. Each read builds an instance with the constructor supplier and
 * fills it through the matching read method. The adapter adds only the null flag in the binary
 * forms and the empty handling at the edges; the value's own code decides the layout.
 */
package selnenor.vault.core.data.adapter.basic;

import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Adapts one ISerializable type: values are written by their own write methods and read into a
 * fresh instance from the constructor. A nullable adapter writes a leading null flag in the binary
 * forms.
 */
public class SerializableAdapter<T extends ISerializable<N, J>, N extends Tag, J extends JsonElement> implements ISimpleAdapter<T, N, J> {

    /**
     * Must give a new instance on every call, since each read fills the instance it receives.
     */
    private final Supplier<T> constructor;
    private final boolean nullable;

    public SerializableAdapter(Supplier<T> constructor, boolean nullable) {
        this.constructor = constructor;
        this.nullable = nullable;
    }

    /**
     * Keeps the same constructor, so values read the same way; only the null flag is added.
     */
    public SerializableAdapter<T, N, J> asNullable() {
        return new SerializableAdapter<>(this.constructor, true);
    }

    @Override
    public void writeBits(@Nullable T value, BitBuffer buffer) {
        if (this.nullable) {
            buffer.writeBoolean(value == null);
        }

        if (value != null) {
            value.writeBits(buffer);
        }
    }

    @Override
    public Optional<T> readBits(BitBuffer buffer) {
        if (this.nullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        T value = this.constructor.get();
        value.readBits(buffer);
        // Once past the flag the result is never empty: whatever the value reads into the
        // instance, that instance is returned.
        return Optional.of(value);
    }

    @Override
    public void writeBytes(@Nullable T value, ByteBuf buffer) {
        if (this.nullable) {
            // ByteBuf.writeBoolean writes one byte, the same as DataOutput.writeBoolean does in
            // writeData.
            buffer.writeBoolean(value == null);
        }

        if (value != null) {
            value.writeBytes(buffer);
        }
    }

    @Override
    public Optional<T> readBytes(ByteBuf buffer) {
        if (this.nullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        T value = this.constructor.get();
        value.readBytes(buffer);
        return Optional.of(value);
    }

    @Override
    public void writeData(@Nullable T value, DataOutput data) throws IOException {
        if (this.nullable) {
            data.writeBoolean(value == null);
        }

        if (value != null) {
            value.writeData(data);
        }
    }

    @Override
    public Optional<T> readData(DataInput data) throws IOException {
        if (this.nullable && data.readBoolean()) {
            return Optional.empty();
        }

        T value = this.constructor.get();
        value.readData(data);
        return Optional.of(value);
    }

    @Override
    public Optional<N> writeNbt(@Nullable T value) {
        // An empty result from the value's own writeNbt passes through, so a value may write no
        // NBT at all.
        return value == null ? Optional.empty() : value.writeNbt();
    }

    @Override
    public Optional<T> readNbt(@Nullable N nbt) {
        if (nbt == null) {
            return Optional.empty();
        }

        // Any non-null tag gives an instance. Checking the tag's content is left to the value's
        // readNbt, and unlike NullableAdapter nothing is caught here.
        T value = this.constructor.get();
        value.readNbt(nbt);
        return Optional.of(value);
    }

    @Override
    public Optional<J> writeJson(@Nullable T value) {
        return value == null ? Optional.empty() : value.writeJson();
    }

    @Override
    public Optional<T> readJson(@Nullable J json) {
        // A JSON null counts as absent, as it does in NullableAdapter.
        if (json == null || json.isJsonNull()) {
            return Optional.empty();
        }

        T value = this.constructor.get();
        value.readJson(json);
        return Optional.of(value);
    }
}
