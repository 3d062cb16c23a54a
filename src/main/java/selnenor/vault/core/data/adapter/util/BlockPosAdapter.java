/*
 * Converts a BlockPos between four forms. Both binary forms store a single long made by m_121878_
 * and turned back into a position by BlockPos.m_122022_. NBT writes an int array [x, y, z], and
 * JSON writes a three-element array. The reads also accept a packed long tag and keyed x/y/z
 * compounds or objects, trying the branches in a fixed order.
 */
package selnenor.vault.core.data.adapter.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.basic.NullableAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

/**
 * A block position: one packed long in the binary forms, an int array [x, y, z] in NBT and an
 * array [x, y, z] in JSON. Reading also accepts a packed long tag and {x, y, z} compounds or
 * objects.
 */
public class BlockPosAdapter extends NullableAdapter<BlockPos, Tag, JsonElement> {

    public BlockPosAdapter(boolean nullable) {
        super(nullable);
    }

    @Override
    public BlockPosAdapter asNullable() {
        return new BlockPosAdapter(true);
    }

    @Override
    protected void writeBitsValue(BlockPos value, BitBuffer buffer) {
        // The position is packed into one long. readBitsValue and readDataValue undo it with
        // BlockPos.m_122022_, so the packing and unpacking calls must stay paired.
        buffer.writeLong(value.m_121878_());
    }

    @Override
    protected BlockPos readBitsValue(BitBuffer buffer) {
        return BlockPos.m_122022_(buffer.readLong());
    }

    @Override
    protected void writeDataValue(BlockPos value, DataOutput data) throws IOException {
        data.writeLong(value.m_121878_());
    }

    @Override
    protected BlockPos readDataValue(DataInput data) throws IOException {
        return BlockPos.m_122022_(data.readLong());
    }

    @Override
    protected Tag writeNbtValue(BlockPos value) {
        return new IntArrayTag(new int[] { value.m_123341_(), value.m_123342_(), value.m_123343_() });
    }

    @Override
    protected Optional<BlockPos> readNbtValue(Tag nbt) {
        // A three-element collection whose elements are all numeric tags is tried first. A
        // collection of any other size, or with a non-numeric element, falls through to the
        // branches below.
        if (nbt instanceof CollectionTag<?> list && list.size() == 3
                && list.get(0) instanceof NumericTag x && list.get(1) instanceof NumericTag y && list.get(2) instanceof NumericTag z) {
            return Optional.of(new BlockPos(x.m_7047_(), y.m_7047_(), z.m_7047_()));
        } else if (nbt instanceof LongTag packed) {
            return Optional.of(BlockPos.m_122022_(packed.m_7046_()));
        } else if (nbt instanceof CompoundTag compound) {
            return Optional.of(new BlockPos(compound.m_128451_("x"), compound.m_128451_("y"), compound.m_128451_("z")));
        }

        return Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(BlockPos value) {
        JsonArray array = new JsonArray();
        array.add(value.m_123341_());
        array.add(value.m_123342_());
        array.add(value.m_123343_());
        return array;
    }

    @Override
    protected Optional<BlockPos> readJsonValue(JsonElement json) {
        // The array must have exactly three entries. A two-element array is not a JsonObject
        // either, so it yields an empty result. Non-numeric entries make getAsInt throw.
        if (json instanceof JsonArray array && array.size() == 3) {
            return Optional.of(new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt()));
        } else if (json instanceof JsonObject object) {
            // Any key that is missing defaults to 0, so {"x": 5} gives the position (5, 0, 0) and
            // {} gives (0, 0, 0).
            int x = object.has("x") ? object.get("x").getAsInt() : 0;
            int y = object.has("y") ? object.get("y").getAsInt() : 0;
            int z = object.has("z") ? object.get("z").getAsInt() : 0;
            return Optional.of(new BlockPos(x, y, z));
        }

        return Optional.empty();
    }
}
