/*
 * Converts an int array between the bit-buffer, DataOutput/DataInput, NBT and JSON forms. Both
 * binary forms write a 32-bit length and then each element, and the binary reads check the length
 * before allocating. NBT reading takes an IntArrayTag directly or copies any collection tag whose
 * elements are all numeric. JSON uses a plain array of numbers.
 */
package selnenor.vault.core.data.adapter.number;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import selnenor.vault.core.data.adapter.basic.NullableAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

/**
 * An int array: its length, then each int. NBT writes an int array tag and reads any list of
 * numbers; JSON is an array of numbers.
 */
public class IntArrayAdapter extends NullableAdapter<int[], Tag, JsonElement> {

    public IntArrayAdapter(boolean nullable) {
        super(nullable);
    }

    @Override
    public IntArrayAdapter asNullable() {
        return new IntArrayAdapter(true);
    }

    @Override
    protected void writeBitsValue(int[] value, BitBuffer buffer) {
        // The length comes first so that the read side knows how many ints follow. An empty array
        // is just this one 0.
        buffer.writeInt(value.length);

        for (int i : value) {
            buffer.writeInt(i);
        }
    }

    @Override
    protected int[] readBitsValue(BitBuffer buffer) {
        int length = buffer.readInt();

        // Every element needs 32 bits, so a length of 5 needs 160 remaining bits. The
        // multiplication is done in long so that a huge length cannot overflow and slip past the
        // check. A negative length or one too large for the buffer throws before the array is
        // allocated.
        if (length < 0 || (long) length * Integer.SIZE > buffer.remainingBits()) {
            throw new IllegalStateException("Int array length " + length + " is past the end of the buffer");
        }

        int[] value = new int[length];

        for (int i = 0; i < length; i++) {
            value[i] = buffer.readInt();
        }

        return value;
    }

    @Override
    protected void writeDataValue(int[] value, DataOutput data) throws IOException {
        data.writeInt(value.length);

        for (int i : value) {
            data.writeInt(i);
        }
    }

    @Override
    protected int[] readDataValue(DataInput data) throws IOException {
        int length = data.readInt();

        // Only negative lengths are rejected here. A stream that ends early stops at readInt with
        // the end-of-stream exception that DataInput defines.
        if (length < 0) {
            throw new IOException("Negative int array length " + length);
        }

        int[] value = new int[length];

        for (int i = 0; i < length; i++) {
            value[i] = data.readInt();
        }

        return value;
    }

    @Override
    protected Tag writeNbtValue(int[] value) {
        return new IntArrayTag(value);
    }

    @Override
    protected Optional<int[]> readNbtValue(Tag nbt) {
        // An IntArrayTag is checked first, so it never reaches the element-by-element path below.
        if (nbt instanceof IntArrayTag array) {
            return Optional.of(array.m_128648_());
        } else if (nbt instanceof CollectionTag<?> list) {
            int[] value = new int[list.size()];

            for (int i = 0; i < value.length; i++) {
                if (!(list.get(i) instanceof NumericTag numeric)) {
                    return Optional.empty();
                }

                value[i] = numeric.m_7047_();
            }

            return Optional.of(value);
        }

        return Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(int[] value) {
        JsonArray array = new JsonArray();

        for (int i : value) {
            array.add(i);
        }

        return array;
    }

    @Override
    protected Optional<int[]> readJsonValue(JsonElement json) {
        if (!(json instanceof JsonArray array)) {
            return Optional.empty();
        }

        int[] value = new int[array.size()];

        for (int i = 0; i < value.length; i++) {
            // Unlike the NBT path, a non-numeric element is not turned into an empty result:
            // getAsInt throws on it. Number elements are truncated to int, so 2.7 becomes 2.
            value[i] = array.get(i).getAsInt();
        }

        return Optional.of(value);
    }
}
