/*
 * Reads and writes strings. The bit form goes through BitBuffer's own string methods, and the data
 * form is a UTF-8 byte array with a length prefix. NBT and JSON use string tags and primitives,
 * and null handling comes from NullableAdapter.
 */
package selnenor.vault.core.data.adapter.basic;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * A UTF-8 string. The data form is a length as an int, then the bytes, so strings longer than
 * DataOutput.writeUTF allows still fit. NBT and JSON read any primitive as its text.
 */
public class StringAdapter extends NullableAdapter<String, Tag, JsonElement> {

    public StringAdapter(boolean nullable) {
        super(nullable);
    }

    @Override
    public StringAdapter asNullable() {
        return new StringAdapter(true);
    }

    @Override
    protected void writeBitsValue(String value, BitBuffer buffer) {
        buffer.writeString(value);
    }

    @Override
    protected String readBitsValue(BitBuffer buffer) {
        return buffer.readString();
    }

    @Override
    protected void writeDataValue(String value, DataOutput data) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not chars: "é" is one char but writes a length of 2.
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    @Override
    protected String readDataValue(DataInput data) throws IOException {
        int length = data.readInt();

        // The length is checked before allocating, since new byte[] throws on a negative size.
        // readFully then throws EOFException if fewer than length bytes remain.
        if (length < 0) {
            throw new IOException("Negative string length " + length);
        }

        byte[] bytes = new byte[length];
        data.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    protected Tag writeNbtValue(String value) {
        return StringTag.m_129297_(value);
    }

    @Override
    protected Optional<String> readNbtValue(Tag nbt) {
        // Only string tags are read; any other tag gives empty.
        if (nbt instanceof StringTag string) {
            return Optional.of(string.m_7916_());
        }

        return Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    protected Optional<String> readJsonValue(JsonElement json) {
        if (json instanceof JsonPrimitive primitive) {
            // getAsString gives the text of any primitive, so a JSON number 12 reads as "12" and
            // true reads as "true".
            return Optional.of(primitive.getAsString());
        }

        return Optional.empty();
    }
}
