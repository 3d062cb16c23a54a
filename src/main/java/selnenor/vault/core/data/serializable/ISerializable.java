package selnenor.vault.core.data.serializable;

import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.LegacyNbtAdapter;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.nbt.Tag;

/**
 * An object that saves its state as NBT of type N and JSON of type J, and syncs it bit by bit.
 * Objects that only define NBT get a JSON form and a bit form through their NBT; the byte and data
 * forms are the bit form packed into longs.
 */
public interface ISerializable<N extends Tag, J extends JsonElement>
        extends INbtSerializable<N>, IJsonSerializable<J>, IBitSerializable, IByteSerializable, IDataSerializable {

    @SuppressWarnings("unchecked")
    @Override
    default Optional<J> writeJson() {
        return this.writeNbt().map(nbt -> (J) LegacyNbtAdapter.toJson(nbt));
    }

    @SuppressWarnings("unchecked")
    @Override
    default void readJson(J json) {
        this.readNbt((N) LegacyNbtAdapter.fromJson(json));
    }

    @Override
    default void writeBits(BitBuffer buffer) {
        Adapters.GENERIC_NBT.asNullable().writeBits(this.writeNbt().orElse(null), buffer);
    }

    @SuppressWarnings("unchecked")
    @Override
    default void readBits(BitBuffer buffer) {
        Adapters.GENERIC_NBT.asNullable().readBits(buffer).ifPresent(tag -> this.readNbt((N) tag));
    }

    @Override
    default void writeBytes(ByteBuf buf) {
        ArrayBitBuffer bits = ArrayBitBuffer.empty();
        this.writeBits(bits);
        long[] longs = bits.toLongArray();
        buf.writeInt(longs.length);

        for (long value : longs) {
            buf.writeLong(value);
        }
    }

    @Override
    default void readBytes(ByteBuf buf) {
        long[] longs = new long[buf.readInt()];

        for (int i = 0; i < longs.length; i++) {
            longs[i] = buf.readLong();
        }

        this.readBits(ArrayBitBuffer.backing(longs, 0));
    }

    @Override
    default void writeData(DataOutput out) throws IOException {
        ArrayBitBuffer bits = ArrayBitBuffer.empty();
        this.writeBits(bits);
        long[] longs = bits.toLongArray();
        out.writeInt(longs.length);

        for (long value : longs) {
            out.writeLong(value);
        }
    }

    @Override
    default void readData(DataInput in) throws IOException {
        long[] longs = new long[in.readInt()];

        for (int i = 0; i < longs.length; i++) {
            longs[i] = in.readLong();
        }

        this.readBits(ArrayBitBuffer.backing(longs, 0));
    }
}
