/*
 * Converts an Integer between the bit-buffer, DataOutput/DataInput, NBT and JSON forms with
 * fixed-width binary encoding. SegmentedIntAdapter extends this class and replaces only the binary
 * read and write methods, so it inherits the NBT and JSON handling here.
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

import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * A plain 32-bit int. NBT reads any numeric tag (and numeric strings); JSON reads any number.
 */
public class IntAdapter extends NullableAdapter<Integer, Tag, JsonElement> {

    public IntAdapter(boolean nullable) {
        super(nullable);
    }

    @Override
    public IntAdapter asNullable() {
        return new IntAdapter(true);
    }

    @Override
    protected void writeBitsValue(Integer value, BitBuffer buffer) {
        // Always writes a fixed 32 bits, so 0 costs as much as Integer.MAX_VALUE. The segmented
        // subclass overrides this to make small values shorter.
        buffer.writeInt(value);
    }

    @Override
    protected Integer readBitsValue(BitBuffer buffer) {
        return buffer.readInt();
    }

    @Override
    protected void writeDataValue(Integer value, DataOutput data) throws IOException {
        data.writeInt(value);
    }

    @Override
    protected Integer readDataValue(DataInput data) throws IOException {
        return data.readInt();
    }

    @Override
    protected Tag writeNbtValue(Integer value) {
        return IntTag.m_128679_(value);
    }

    @Override
    protected Optional<Integer> readNbtValue(Tag nbt) {
        if (nbt instanceof NumericTag numeric) {
            // Any numeric tag is accepted, not only IntTag, so data saved as another numeric type
            // still loads.
            return Optional.of(numeric.m_7047_());
        } else if (nbt instanceof StringTag string) {
            // The text is trimmed and then parsed. "7.5", non-numeric text and values outside the
            // int range all make parseInt throw NumberFormatException.
            return Optional.of(Integer.parseInt(string.m_7916_().trim()));
        }

        return Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(Integer value) {
        return new JsonPrimitive(value);
    }

    @Override
    protected Optional<Integer> readJsonValue(JsonElement json) {
        if (json instanceof JsonPrimitive primitive && (primitive.isNumber() || primitive.isString())) {
            // For a number primitive, Gson's getAsInt takes intValue, which truncates, so 3.9
            // becomes 3. A string primitive goes through Integer.parseInt, so "3.9" throws
            // instead.
            return Optional.of(primitive.getAsInt());
        }

        return Optional.empty();
    }
}
