/*
 * Converts a Double between four forms: a bit buffer, a DataOutput/DataInput stream, an NBT tag
 * and a JSON element. Each write method has a matching read method. The nullable flag goes to
 * NullableAdapter, and asNullable builds a new adapter with the flag set instead of changing this
 * one.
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

import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * A 64-bit double. NBT reads any numeric tag (and numeric strings); JSON reads any number.
 */
public class DoubleAdapter extends NullableAdapter<Double, Tag, JsonElement> {

    public DoubleAdapter(boolean nullable) {
        super(nullable);
    }

    @Override
    public DoubleAdapter asNullable() {
        return new DoubleAdapter(true);
    }

    @Override
    protected void writeBitsValue(Double value, BitBuffer buffer) {
        // The bit form and the data form both keep the full 64-bit width, so nothing is narrowed
        // between write and read.
        buffer.writeDouble(value);
    }

    @Override
    protected Double readBitsValue(BitBuffer buffer) {
        return buffer.readDouble();
    }

    @Override
    protected void writeDataValue(Double value, DataOutput data) throws IOException {
        data.writeDouble(value);
    }

    @Override
    protected Double readDataValue(DataInput data) throws IOException {
        return data.readDouble();
    }

    @Override
    protected Tag writeNbtValue(Double value) {
        return DoubleTag.m_128500_(value);
    }

    @Override
    protected Optional<Double> readNbtValue(Tag nbt) {
        // Any numeric tag is accepted, not only DoubleTag, so a value saved under another numeric
        // tag type still loads.
        if (nbt instanceof NumericTag numeric) {
            return Optional.of(numeric.m_7061_());
        } else if (nbt instanceof StringTag string) {
            // Whitespace around the text is trimmed first, so " 2.5 " reads as 2.5. Text that is
            // not a number makes parseDouble throw NumberFormatException instead of giving an
            // empty result.
            return Optional.of(Double.parseDouble(string.m_7916_().trim()));
        }

        return Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(Double value) {
        return new JsonPrimitive(value);
    }

    @Override
    protected Optional<Double> readJsonValue(JsonElement json) {
        // Gson's getAsDouble parses a string primitive such as "2.5" and throws
        // NumberFormatException on non-numeric text. Objects, arrays, JSON null and booleans give
        // an empty result.
        if (json instanceof JsonPrimitive primitive && (primitive.isNumber() || primitive.isString())) {
            return Optional.of(primitive.getAsDouble());
        }

        return Optional.empty();
    }
}
