/*
 * Wraps another adapter so that the bit, byte and data forms all carry the delegate's NBT tag,
 * which one shared NBT adapter writes and reads. Each binary write first asks the delegate for its
 * NBT and then writes that tag. Each binary read decodes a tag and hands it to the delegate's
 * readNbt. NBT and JSON calls pass straight through to the delegate.
 */
package selnenor.vault.core.data.adapter.basic;

import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.data.adapter.vault.LegacyNbtAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Carries values in the NBT form of another adapter everywhere: the binary forms write that NBT
 * (after a null flag), so objects whose bit form is not kept stable between versions still sync
 * and save by their NBT.
 */
public class NbtFormAdapter<T> implements ISimpleAdapter<T, Tag, JsonElement> {

    /**
     * One instance is shared by all wrappers and used for every binary form.
     */
    private static final LegacyNbtAdapter<Tag> NBT = LegacyNbtAdapter.GENERIC.asNullable();

    private final ISimpleAdapter<T, Tag, JsonElement> delegate;

    public NbtFormAdapter(ISimpleAdapter<T, Tag, JsonElement> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void writeBits(@Nullable T value, BitBuffer buffer) {
        // A null value, or a value the delegate gives no NBT for, is handed on as a null tag.
        NBT.writeBits(this.delegate.writeNbt(value).orElse(null), buffer);
    }

    @Override
    public Optional<T> readBits(BitBuffer buffer) {
        // An empty tag read stays empty without calling the delegate. Otherwise the delegate's
        // readNbt decides, so a tag it cannot read also gives empty.
        return NBT.readBits(buffer).flatMap(this.delegate::readNbt);
    }

    @Override
    public void writeBytes(@Nullable T value, ByteBuf buffer) {
        NBT.writeBytes(this.delegate.writeNbt(value).orElse(null), buffer);
    }

    @Override
    public Optional<T> readBytes(ByteBuf buffer) {
        return NBT.readBytes(buffer).flatMap(this.delegate::readNbt);
    }

    @Override
    public void writeData(@Nullable T value, DataOutput data) throws IOException {
        NBT.writeData(this.delegate.writeNbt(value).orElse(null), data);
    }

    @Override
    public Optional<T> readData(DataInput data) throws IOException {
        return NBT.readData(data).flatMap(this.delegate::readNbt);
    }

    @Override
    public Optional<Tag> writeNbt(@Nullable T value) {
        return this.delegate.writeNbt(value);
    }

    @Override
    public Optional<T> readNbt(@Nullable Tag nbt) {
        return this.delegate.readNbt(nbt);
    }

    @Override
    public Optional<JsonElement> writeJson(@Nullable T value) {
        return this.delegate.writeJson(value);
    }

    @Override
    public Optional<T> readJson(@Nullable JsonElement json) {
        return this.delegate.readJson(json);
    }
}
