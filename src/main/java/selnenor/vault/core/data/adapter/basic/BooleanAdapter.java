/*
 * Supplies the per-value hooks that NullableAdapter calls for each form, with writers producing
 * exactly one representation and readers accepting several. Reading from NBT or JSON also takes
 * strings, so values written by hand in configs still load, while input of any other shape reads
 * as empty.
 */
package selnenor.vault.core.data.adapter.basic;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * A boolean: one bit, one byte in the data form, a byte tag in NBT. Numbers read as true when not
 * zero.
 */
public class BooleanAdapter extends NullableAdapter<Boolean, Tag, JsonElement> {

    public BooleanAdapter(boolean nullable) {
        super(nullable);
    }

    @Override
    public BooleanAdapter asNullable() {
        // Builds a separate nullable instance; the shared non-nullable one is left as it was.
        return new BooleanAdapter(true);
    }

    @Override
    protected void writeBitsValue(Boolean value, BitBuffer buffer) {
        buffer.writeBoolean(value);
    }

    @Override
    protected Boolean readBitsValue(BitBuffer buffer) {
        return buffer.readBoolean();
    }

    @Override
    protected void writeDataValue(Boolean value, DataOutput data) throws IOException {
        data.writeBoolean(value);
    }

    @Override
    protected Boolean readDataValue(DataInput data) throws IOException {
        return data.readBoolean();
    }

    @Override
    protected Tag writeNbtValue(Boolean value) {
        return ByteTag.m_128273_(value);
    }

    @Override
    protected Optional<Boolean> readNbtValue(Tag nbt) {
        if (nbt instanceof NumericTag numeric) {
            // Any numeric tag is compared as a double, so a float tag holding 0.5 reads as true
            // and an int tag holding 0 reads as false.
            return Optional.of(numeric.m_7061_() != 0.0D);
        } else if (nbt instanceof StringTag string) {
            // The string is trimmed and then parsed ignoring case, so " TRUE " reads as true,
            // while "1", "yes" or "" read as false rather than empty.
            return Optional.of(Boolean.parseBoolean(string.m_7916_().trim()));
        }

        // Tags that are neither numeric nor strings, such as compounds and lists, give empty.
        return Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(Boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    protected Optional<Boolean> readJsonValue(JsonElement json) {
        if (json instanceof JsonPrimitive primitive) {
            if (primitive.isBoolean()) {
                return Optional.of(primitive.getAsBoolean());
            } else if (primitive.isNumber()) {
                // Numbers follow the NBT rule: compared as a double, so 2 or -0.1 are true and
                // only zero is false.
                return Optional.of(primitive.getAsDouble() != 0.0D);
            } else if (primitive.isString()) {
                // Same string rule as NBT: trimmed, case ignored, and any text other than true
                // reads as false.
                return Optional.of(Boolean.parseBoolean(primitive.getAsString().trim()));
            }
        }

        // JSON null, arrays and objects are not JsonPrimitive and fall through to here, giving
        // empty.
        return Optional.empty();
    }
}
