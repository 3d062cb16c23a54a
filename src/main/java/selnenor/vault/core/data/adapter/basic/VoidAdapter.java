package selnenor.vault.core.data.adapter.basic;

import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Optional;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * For Void fields, which only mark presence: nothing is written, and reading yields an empty
 * value (the field's presence is recorded by the data object itself).
 */
public class VoidAdapter<T> implements ISimpleAdapter<T, Tag, JsonElement> {

    @Override
    public void writeBits(@Nullable T value, BitBuffer buffer) {
    }

    @Override
    public Optional<T> readBits(BitBuffer buffer) {
        return Optional.empty();
    }

    @Override
    public void writeBytes(@Nullable T value, ByteBuf buffer) {
    }

    @Override
    public Optional<T> readBytes(ByteBuf buffer) {
        return Optional.empty();
    }

    @Override
    public void writeData(@Nullable T value, DataOutput data) {
    }

    @Override
    public Optional<T> readData(DataInput data) {
        return Optional.empty();
    }

    /**
     * A marker tag, so the field's presence survives in NBT.
     */
    @Override
    public Optional<Tag> writeNbt(@Nullable T value) {
        return Optional.of(ByteTag.m_128273_(true));
    }

    @Override
    public Optional<T> readNbt(@Nullable Tag nbt) {
        return Optional.empty();
    }

    @Override
    public Optional<JsonElement> writeJson(@Nullable T value) {
        return Optional.empty();
    }

    @Override
    public Optional<T> readJson(@Nullable JsonElement json) {
        return Optional.empty();
    }
}
