/*
 * Carries NBT tags of one fixed class through four forms. The bit buffer and data streams share
 * one payload: an int byte count, then the bytes that toBytes builds and fromBytes parses with
 * NbtIo. The NBT form passes the tag through with only a class check. The JSON form uses the
 * static toJson and fromJson converters, which ISerializable also uses. Every read ends with a
 * class check on the decoded tag, so a tag of another class reads as null or empty instead of
 * throwing.
 */
package selnenor.vault.core.data.adapter.vault;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import selnenor.vault.core.data.adapter.basic.NullableAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * NBT tags as values. The binary forms carry the tag in Minecraft's own binary NBT format (a
 * non-compound tag, or a compound whose only entry is "value" when the type is not compound, travels
 * inside a compound under "value"), as a byte count and the bytes. JSON
 * maps objects to compounds, arrays to lists, numbers to int, long or double tags, booleans to
 * byte tags and strings to string tags, and back.
 */
public class LegacyNbtAdapter<T extends Tag> extends NullableAdapter<T, T, JsonElement> {

    /**
     * For this adapter the root compound is itself the value and is never wrapped or unwrapped.
     */
    public static final LegacyNbtAdapter<CompoundTag> COMPOUND = new LegacyNbtAdapter<>(CompoundTag.class, false);
    /**
     * Accepts any tag class. Tags that are not compounds are wrapped under "value" in the binary
     * forms.
     */
    public static final LegacyNbtAdapter<Tag> GENERIC = new LegacyNbtAdapter<>(Tag.class, false);

    /**
     * Decides both whether toBytes wraps the value and which class every read accepts.
     */
    private final Class<T> type;

    public LegacyNbtAdapter(Class<T> type, boolean nullable) {
        super(nullable);
        this.type = type;
    }

    @Override
    public LegacyNbtAdapter<T> asNullable() {
        return new LegacyNbtAdapter<>(this.type, true);
    }

    private byte[] toBytes(T value) {
        CompoundTag root;

        // A compound becomes the root as is, except in one case: the adapter is not for compounds
        // and the compound's only entry is "value". That compound is wrapped too, because
        // fromBytes would otherwise unwrap it and return its inner tag instead of the compound.
        if (value instanceof CompoundTag compound && (this.type == CompoundTag.class || !(compound.m_128441_("value") && compound.m_128440_() == 1))) {
            root = compound;
        } else {
            root = new CompoundTag();
            root.m_128365_("value", value);
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.m_128941_(root, new DataOutputStream(bytes));
            return bytes.toByteArray();
        } catch (IOException e) {
            // Rethrown unchecked because writeBitsValue, which calls this, cannot declare
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    private T fromBytes(byte[] bytes) throws IOException {
        CompoundTag root = NbtIo.m_128928_(new DataInputStream(new ByteArrayInputStream(bytes)));
        // A root whose only entry is "value" is unwrapped unless this adapter is for compounds.
        // Any other root is kept as is, which is how a compound written as its own root reads back
        // through GENERIC.
        Tag tag = this.type == CompoundTag.class ? root : root.m_128441_("value") && root.m_128440_() == 1 ? root.m_128423_("value") : root;
        // A decoded tag of the wrong class gives null rather than a ClassCastException.
        return this.type.isInstance(tag) ? this.type.cast(tag) : null;
    }

    @Override
    protected void writeBitsValue(T value, BitBuffer buffer) {
        byte[] bytes = this.toBytes(value);
        buffer.writeInt(bytes.length);

        for (byte b : bytes) {
            buffer.writeByte(b);
        }
    }

    @Override
    protected T readBitsValue(BitBuffer buffer) {
        int length = buffer.readInt();

        // The count is checked against the bits left before any allocation, so a corrupt count
        // such as 2,000,000,000 fails at once. The long cast keeps length * 8 from overflowing
        // int.
        if (length < 0 || (long) length * 8 > buffer.remainingBits()) {
            throw new IllegalStateException("NBT length " + length + " is past the end of the buffer");
        }

        byte[] bytes = new byte[length];

        for (int i = 0; i < length; i++) {
            bytes[i] = buffer.readByte();
        }

        try {
            return this.fromBytes(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void writeDataValue(T value, DataOutput data) throws IOException {
        byte[] bytes = this.toBytes(value);
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    @Override
    protected T readDataValue(DataInput data) throws IOException {
        int length = data.readInt();

        // A data stream has no remaining size to compare against, so only a negative count is
        // rejected here. A count past the end fails in readFully with an EOFException.
        if (length < 0) {
            throw new IOException("Negative NBT length " + length);
        }

        byte[] bytes = new byte[length];
        data.readFully(bytes);
        return this.fromBytes(bytes);
    }

    @Override
    protected T writeNbtValue(T value) {
        // Returns the same tag object, not a copy.
        return value;
    }

    @Override
    protected Optional<T> readNbtValue(T nbt) {
        return this.type.isInstance(nbt) ? Optional.of(this.type.cast(nbt)) : Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(T value) {
        return toJson(value);
    }

    @Override
    protected Optional<T> readJsonValue(JsonElement json) {
        Tag tag = fromJson(json);
        return this.type.isInstance(tag) ? Optional.of(this.type.cast(tag)) : Optional.empty();
    }

    /**
     * Recursive. Compounds become objects key by key, any collection tag becomes an array, and
     * numeric tags become JSON numbers. Every other tag falls back to its string form.
     */
    public static JsonElement toJson(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            JsonObject object = new JsonObject();

            for (String key : compound.m_128431_()) {
                object.add(key, toJson(compound.m_128423_(key)));
            }

            return object;
        } else if (tag instanceof CollectionTag<?> list) {
            JsonArray array = new JsonArray();

            for (int i = 0; i < list.size(); i++) {
                array.add(toJson(list.get(i)));
            }

            return array;
        } else if (tag instanceof NumericTag numeric) {
            return new JsonPrimitive(numeric.m_8103_());
        }

        return new JsonPrimitive(tag.m_7916_());
    }

    /**
     * The inverse of toJson, also recursive. Nested objects and arrays become nested compounds and
     * lists.
     */
    public static Tag fromJson(JsonElement json) {
        if (json instanceof JsonObject object) {
            CompoundTag compound = new CompoundTag();

            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                compound.m_128365_(entry.getKey(), fromJson(entry.getValue()));
            }

            return compound;
        } else if (json instanceof JsonArray array) {
            ListTag list = new ListTag();

            for (JsonElement element : array) {
                list.add(fromJson(element));
            }

            return list;
        } else if (json instanceof JsonPrimitive primitive) {
            if (primitive.isBoolean()) {
                return ByteTag.m_128273_(primitive.getAsBoolean());
            } else if (primitive.isNumber()) {
                double value = primitive.getAsDouble();

                // A number counts as integral only if its value is whole and its text has no
                // decimal point. So 3 becomes an int tag, but 3.0 stays a double tag.
                if (value == Math.rint(value) && !primitive.getAsString().contains(".")) {
                    long integral = primitive.getAsLong();
                    // A whole value that survives the int cast becomes an int tag. 3000000000 does
                    // not, because (int) gives -1294967296, so it becomes a long tag.
                    return integral == (int) integral ? IntTag.m_128679_((int) integral) : LongTag.m_128882_(integral);
                }

                return DoubleTag.m_128500_(value);
            }

            // The only primitive left here is a string, and it becomes a string tag.
            return StringTag.m_129297_(primitive.getAsString());
        }

        // JSON null reads as an empty compound rather than null.
        return new CompoundTag();
    }
}
