/*
 * Reads and writes block positions in four forms. The bit buffer and data streams each hold three
 * plain 32-bit ints. NBT and JSON each hold an object keyed "x", "y" and "z". The binary readers
 * must take the ints in the same order the writers emit them, because nothing in the stream marks
 * which coordinate is which. The NBT reader accepts only a compound tag and the JSON reader only
 * an object; any other input reads as empty.
 */
package selnenor.vault.core.data.adapter.vault;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.basic.NullableAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * The block position layout of older data: three full ints in the binary forms and a compound
 * with "x", "y" and "z" in NBT and JSON.
 */
public class LegacyBlockPosAdapter extends NullableAdapter<BlockPos, Tag, JsonElement> {

    /**
     * Protected, so instances come from create (non-nullable) or asNullable.
     */
    protected LegacyBlockPosAdapter(boolean nullable) {
        super(nullable);
    }

    public static LegacyBlockPosAdapter create() {
        return new LegacyBlockPosAdapter(false);
    }

    @Override
    public LegacyBlockPosAdapter asNullable() {
        return new LegacyBlockPosAdapter(true);
    }

    @Override
    protected void writeBitsValue(BlockPos value, BitBuffer buffer) {
        // Each coordinate takes a full int, so every position costs 96 bits with no packing.
        buffer.writeInt(value.m_123341_());
        buffer.writeInt(value.m_123342_());
        buffer.writeInt(value.m_123343_());
    }

    @Override
    protected BlockPos readBitsValue(BitBuffer buffer) {
        int x = buffer.readInt();
        int y = buffer.readInt();
        int z = buffer.readInt();
        return new BlockPos(x, y, z);
    }

    @Override
    protected void writeDataValue(BlockPos value, DataOutput data) throws IOException {
        // The order here must match readDataValue exactly, as in the bit form.
        data.writeInt(value.m_123341_());
        data.writeInt(value.m_123342_());
        data.writeInt(value.m_123343_());
    }

    @Override
    protected BlockPos readDataValue(DataInput data) throws IOException {
        int x = data.readInt();
        int y = data.readInt();
        int z = data.readInt();
        return new BlockPos(x, y, z);
    }

    @Override
    protected Tag writeNbtValue(BlockPos value) {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("x", value.m_123341_());
        nbt.m_128405_("y", value.m_123342_());
        nbt.m_128405_("z", value.m_123343_());
        return nbt;
    }

    @Override
    protected Optional<BlockPos> readNbtValue(Tag nbt) {
        if (nbt instanceof CompoundTag compound) {
            return Optional.of(new BlockPos(compound.m_128451_("x"), compound.m_128451_("y"), compound.m_128451_("z")));
        }

        return Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(BlockPos value) {
        JsonObject json = new JsonObject();
        json.addProperty("x", value.m_123341_());
        json.addProperty("y", value.m_123342_());
        json.addProperty("z", value.m_123343_());
        return json;
    }

    @Override
    protected Optional<BlockPos> readJsonValue(JsonElement json) {
        if (json instanceof JsonObject object) {
            // A missing key defaults to 0, so {"x": 5} reads as position (5, 0, 0). A present
            // value that is not a number makes getAsInt throw rather than default.
            int x = object.has("x") ? object.get("x").getAsInt() : 0;
            int y = object.has("y") ? object.get("y").getAsInt() : 0;
            int z = object.has("z") ? object.get("z").getAsInt() : 0;
            return Optional.of(new BlockPos(x, y, z));
        }

        return Optional.empty();
    }
}
