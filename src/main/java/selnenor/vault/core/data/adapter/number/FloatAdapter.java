/*
 * Converts a Float between the bit-buffer, DataOutput/DataInput, NBT and JSON forms. Each write
 * has a matching read, and asNullable returns a new adapter with the nullable flag set.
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

import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * A 32-bit float. NBT reads any numeric tag (and numeric strings); JSON reads any number.
 */
public class FloatAdapter extends NullableAdapter<Float, Tag, JsonElement> {

    public FloatAdapter(boolean nullable) {
        super(nullable);
    }

    @Override
    public FloatAdapter asNullable() {
        return new FloatAdapter(true);
    }

    @Override
    protected void writeBitsValue(Float value, BitBuffer buffer) {
        // Uses 32 bits in both binary forms, so data written here must be read back as a float.
        // Its width differs from DoubleAdapter's, so the two cannot stand in for each other.
        buffer.writeFloat(value);
    }

    @Override
    protected Float readBitsValue(BitBuffer buffer) {
        return buffer.readFloat();
    }

    @Override
    protected void writeDataValue(Float value, DataOutput data) throws IOException {
        data.writeFloat(value);
    }

    @Override
    protected Float readDataValue(DataInput data) throws IOException {
        return data.readFloat();
    }

    @Override
    protected Tag writeNbtValue(Float value) {
        return FloatTag.m_128566_(value);
    }

    @Override
    protected Optional<Float> readNbtValue(Tag nbt) {
        // Any numeric tag type is accepted, so a value saved under a different numeric tag still
        // loads as a float.
        if (nbt instanceof NumericTag numeric) {
            return Optional.of(numeric.m_7057_());
        } else if (nbt instanceof StringTag string) {
            // The text is trimmed before parsing. parseFloat rounds to the nearest float, so "0.1"
            // gives the float closest to 0.1, and non-numeric text throws NumberFormatException.
            return Optional.of(Float.parseFloat(string.m_7916_().trim()));
        }

        return Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(Float value) {
        return new JsonPrimitive(value);
    }

    @Override
    protected Optional<Float> readJsonValue(JsonElement json) {
        // Number primitives and string primitives are both read through getAsFloat, which parses
        // strings. Any other element gives an empty result.
        if (json instanceof JsonPrimitive primitive && (primitive.isNumber() || primitive.isString())) {
            return Optional.of(primitive.getAsFloat());
        }

        return Optional.empty();
    }
}
