/*
 * Converts a Long between the bit-buffer, DataOutput/DataInput, NBT and JSON forms using fixed
 * 64-bit binary encoding. Each write has a matching read, and asNullable returns a new adapter
 * with the nullable flag set.
 */
package selnenor.vault.core.data.adapter.number;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import selnenor.vault.core.data.adapter.basic.NullableAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * A plain 64-bit long. NBT reads any numeric tag (and numeric strings); JSON reads any number.
 */
public class LongAdapter extends NullableAdapter<Long, Tag, JsonElement> {

    public LongAdapter(boolean nullable) {
        super(nullable);
    }

    @Override
    public LongAdapter asNullable() {
        return new LongAdapter(true);
    }

    @Override
    protected void writeBitsValue(Long value, BitBuffer buffer) {
        // Both binary forms write the full 64 bits with no variable-length shortening, so every
        // value costs the same.
        buffer.writeLong(value);
    }

    @Override
    protected Long readBitsValue(BitBuffer buffer) {
        return buffer.readLong();
    }

    @Override
    protected void writeDataValue(Long value, DataOutput data) throws IOException {
        data.writeLong(value);
    }

    @Override
    protected Long readDataValue(DataInput data) throws IOException {
        return data.readLong();
    }

    @Override
    protected Tag writeNbtValue(Long value) {
        return LongTag.m_128882_(value);
    }

    @Override
    protected Optional<Long> readNbtValue(Tag nbt) {
        // Any numeric tag type is accepted, so a value saved under a narrower numeric tag still
        // loads as a long.
        if (nbt instanceof NumericTag numeric) {
            return Optional.of(numeric.m_7046_());
        } else if (nbt instanceof StringTag string) {
            // The text is trimmed before parsing. A decimal such as "1.5" or a value outside the
            // long range makes parseLong throw NumberFormatException.
            return Optional.of(Long.parseLong(string.m_7916_().trim()));
        }

        return Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(Long value) {
        return new JsonPrimitive(value);
    }

    @Override
    protected Optional<Long> readJsonValue(JsonElement json) {
        if (json instanceof JsonPrimitive primitive && (primitive.isNumber() || primitive.isString())) {
            // A number primitive is converted with Gson's getAsLong, which takes longValue and
            // truncates fractions, so 1.9 becomes 1. A string primitive is parsed with
            // Long.parseLong instead.
            return Optional.of(primitive.getAsLong());
        }

        return Optional.empty();
    }
}
