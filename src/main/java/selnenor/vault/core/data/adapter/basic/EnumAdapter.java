/*
 * Maps enum constants to and from a name or an ordinal in every form, and the Mode chosen at
 * construction decides which of the two the writes produce. The binary forms read only what the
 * Mode writes, so writer and reader must share a Mode there. The NBT and JSON reads accept either
 * form whatever the Mode. Every lookup goes through byOrdinal or byName, and NullableAdapter turns
 * their null for an unknown value into empty.
 */
package selnenor.vault.core.data.adapter.basic;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * An enum constant, stored by its name (Mode.NAME, which survives reordering of the constants) or
 * by its ordinal (Mode.ORDINAL, smaller). Reading accepts both forms in NBT and JSON, names in any
 * case; unknown names and ordinals read as empty.
 */
public class EnumAdapter<E extends Enum<E>> extends NullableAdapter<E, Tag, JsonElement> {

    /**
     * The enum class whose constants are looked up on every read.
     */
    private final Class<E> type;
    private final Mode mode;

    public EnumAdapter(Class<E> type, Mode mode, boolean nullable) {
        super(nullable);
        this.type = type;
        this.mode = mode;
    }

    public EnumAdapter(Class<E> type, Mode mode) {
        this(type, mode, false);
    }

    @Override
    public EnumAdapter<E> asNullable() {
        return new EnumAdapter<>(this.type, this.mode, true);
    }

    /**
     * Gives null for any index outside the constants: with three constants, ordinal 3 or -1 gives
     * null.
     */
    private E byOrdinal(int ordinal) {
        E[] constants = this.type.getEnumConstants();
        return ordinal >= 0 && ordinal < constants.length ? constants[ordinal] : null;
    }

    /**
     * Scans the constants in order and compares names without regard to case, so "red" and "RED"
     * both find RED. A null name matches nothing and gives null.
     */
    private E byName(String name) {
        for (E constant : this.type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(name)) {
                return constant;
            }
        }

        return null;
    }

    @Override
    protected void writeBitsValue(E value, BitBuffer buffer) {
        if (this.mode == Mode.NAME) {
            // The bit form writes the exact constant name, while NBT and JSON write it in
            // lowercase. The case-insensitive read takes either.
            buffer.writeString(value.name());
        } else {
            Adapters.INT_SEGMENTED_3.writeBits(value.ordinal(), buffer);
        }
    }

    @Override
    protected E readBitsValue(BitBuffer buffer) {
        if (this.mode == Mode.NAME) {
            return this.byName(buffer.readString());
        }

        return this.byOrdinal(Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow());
    }

    @Override
    protected void writeDataValue(E value, DataOutput data) throws IOException {
        if (this.mode == Mode.NAME) {
            Adapters.UTF_8.writeData(value.name(), data);
        } else {
            Adapters.INT_SEGMENTED_3.writeData(value.ordinal(), data);
        }
    }

    @Override
    protected E readDataValue(DataInput data) throws IOException {
        if (this.mode == Mode.NAME) {
            return this.byName(Adapters.UTF_8.readData(data).orElseThrow());
        }

        return this.byOrdinal(Adapters.INT_SEGMENTED_3.readData(data).orElseThrow());
    }

    @Override
    protected Tag writeNbtValue(E value) {
        return this.mode == Mode.NAME ? StringTag.m_129297_(value.name().toLowerCase(Locale.ROOT)) : IntTag.m_128679_(value.ordinal());
    }

    @Override
    protected Optional<E> readNbtValue(Tag nbt) {
        if (nbt instanceof StringTag string) {
            return Optional.ofNullable(this.byName(string.m_7916_()));
        } else if (nbt instanceof NumericTag numeric) {
            // Any numeric tag goes to byOrdinal, even when the Mode is NAME.
            return Optional.ofNullable(this.byOrdinal(numeric.m_7047_()));
        }

        return Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(E value) {
        return this.mode == Mode.NAME ? new JsonPrimitive(value.name().toLowerCase(Locale.ROOT)) : new JsonPrimitive(value.ordinal());
    }

    @Override
    protected Optional<E> readJsonValue(JsonElement json) {
        if (json instanceof JsonPrimitive primitive) {
            // Numbers are looked up as ordinals and every other primitive by its text, so a JSON
            // true is looked up as the name "true".
            if (primitive.isNumber()) {
                return Optional.ofNullable(this.byOrdinal(primitive.getAsInt()));
            }

            return Optional.ofNullable(this.byName(primitive.getAsString()));
        }

        return Optional.empty();
    }

    public enum Mode {
        NAME,
        ORDINAL
    }
}
