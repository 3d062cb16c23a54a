/*
 * Converts a UUID between its two 64-bit halves and each form: BitBuffer's UUID methods, two longs
 * in the data form, four ints in NBT and the text form in JSON. Null handling and the catching of
 * parse errors come from NullableAdapter.
 */
package selnenor.vault.core.data.adapter.basic;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * A UUID: two longs in the binary forms, a four-int array in NBT (as Minecraft stores UUIDs; the
 * string form is read too) and its text form in JSON.
 */
public class UuidAdapter extends NullableAdapter<UUID, Tag, JsonElement> {

    public UuidAdapter(boolean nullable) {
        super(nullable);
    }

    @Override
    public UuidAdapter asNullable() {
        return new UuidAdapter(true);
    }

    @Override
    protected void writeBitsValue(UUID value, BitBuffer buffer) {
        buffer.writeUUID(value);
    }

    @Override
    protected UUID readBitsValue(BitBuffer buffer) {
        return buffer.readUUID();
    }

    @Override
    protected void writeDataValue(UUID value, DataOutput data) throws IOException {
        // The most significant half comes first, and readDataValue reads in the same order.
        data.writeLong(value.getMostSignificantBits());
        data.writeLong(value.getLeastSignificantBits());
    }

    @Override
    protected UUID readDataValue(DataInput data) throws IOException {
        long most = data.readLong();
        long least = data.readLong();
        return new UUID(most, least);
    }

    @Override
    protected Tag writeNbtValue(UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        // Each long splits into its high and low 32 bits: a most half of 0x0123456789ABCDEF gives
        // 0x01234567, then 0x89ABCDEF.
        return new IntArrayTag(new int[] { (int) (most >> 32), (int) most, (int) (least >> 32), (int) least });
    }

    @Override
    protected Optional<UUID> readNbtValue(Tag nbt) {
        // An int array of any other length falls through and gives empty.
        if (nbt instanceof IntArrayTag array && array.size() == 4) {
            int[] ints = array.m_128648_();
            // The low int is masked to 32 bits before the OR. Otherwise a negative int such as
            // 0x89ABCDEF would sign-extend and set every bit of the high half.
            long most = (long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL;
            long least = (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL;
            return Optional.of(new UUID(most, least));
        } else if (nbt instanceof StringTag string) {
            // A malformed string throws IllegalArgumentException, which NullableAdapter.readNbt
            // turns into empty.
            return Optional.of(UUID.fromString(string.m_7916_()));
        }

        return Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(UUID value) {
        return new JsonPrimitive(value.toString());
    }

    @Override
    protected Optional<UUID> readJsonValue(JsonElement json) {
        // Only string primitives are read; a number gives empty.
        if (json instanceof JsonPrimitive primitive && primitive.isString()) {
            return Optional.of(UUID.fromString(primitive.getAsString()));
        }

        return Optional.empty();
    }
}
