/*
 * Converts RegionPos values to and from a BitBuffer, a Netty ByteBuf, java.io data streams, NBT
 * compound tags and Gson JSON objects. All three binary formats use one layout. It holds an
 * optional null marker governed by isNullable, then a long packed by BlockPos.m_121882_ from the
 * value's m_123341_, m_123342_ and m_123343_, then sizeX and sizeZ as ints. NBT stores that long
 * under "Pos" beside "SizeX" and "SizeZ", while JSON writes five separate named numbers. Every
 * reader rebuilds the value through RegionPos.of, which takes two coordinates and two sizes.
 */
package selnenor.vault.core.data.adapter.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.util.RegionPos;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public class RegionPosAdapter implements ISimpleAdapter<RegionPos, Tag, JsonElement> {

    /**
     * When true, each binary write starts with a boolean that is true for null, and each binary
     * read consumes that boolean before anything else.
     */
    private final boolean isNullable;

    public RegionPosAdapter(boolean isNullable) {
        this.isNullable = isNullable;
    }

    public boolean isNullable() {
        return this.isNullable;
    }

    /**
     * Always returns a fresh nullable instance, whatever this one's setting.
     */
    public RegionPosAdapter asNullable() {
        return new RegionPosAdapter(true);
    }

    @Override
    public void writeBits(@Nullable RegionPos value, BitBuffer buffer) {
        if (this.isNullable) {
            buffer.writeBoolean(value == null);
        }

        // Order matters: readBits reads the long, then sizeX, then sizeZ, so the writes must stay
        // in this sequence.
        if (value != null) {
            buffer.writeLong(BlockPos.m_121882_(value.m_123341_(), value.m_123342_(), value.m_123343_()));
            buffer.writeInt(value.getSizeX());
            buffer.writeInt(value.getSizeZ());
        }
    }

    @Override
    public Optional<RegionPos> readBits(BitBuffer buffer) {
        if (this.isNullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        long posLong = buffer.readLong();
        int sizeX = buffer.readInt();
        int sizeZ = buffer.readInt();

        // The packed long is unpacked into a BlockPos, and only its m_123341_ and m_123343_
        // components go to RegionPos.of along with the two sizes.
        BlockPos pos = BlockPos.m_122022_(posLong);

        return Optional.of(RegionPos.of(pos.m_123341_(), pos.m_123343_(), sizeX, sizeZ));
    }

    @Override
    public void writeBytes(@Nullable RegionPos value, ByteBuf buffer) {
        if (this.isNullable) {
            buffer.writeBoolean(value == null);
        }

        if (value != null) {
            // In the ByteBuf form this body is 16 bytes, an 8-byte long plus two 4-byte ints,
            // preceded by one boolean byte when nullable; writeData produces the same sizes.
            buffer.writeLong(BlockPos.m_121882_(value.m_123341_(), value.m_123342_(), value.m_123343_()));
            buffer.writeInt(value.getSizeX());
            buffer.writeInt(value.getSizeZ());
        }
    }

    @Override
    public Optional<RegionPos> readBytes(ByteBuf buffer) {
        if (this.isNullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        long posLong = buffer.readLong();
        int sizeX = buffer.readInt();
        int sizeZ = buffer.readInt();

        BlockPos pos = BlockPos.m_122022_(posLong);

        return Optional.of(RegionPos.of(pos.m_123341_(), pos.m_123343_(), sizeX, sizeZ));
    }

    @Override
    public void writeData(@Nullable RegionPos value, DataOutput data) throws IOException {
        if (this.isNullable) {
            data.writeBoolean(value == null);
        }

        if (value != null) {
            data.writeLong(BlockPos.m_121882_(value.m_123341_(), value.m_123342_(), value.m_123343_()));
            data.writeInt(value.getSizeX());
            data.writeInt(value.getSizeZ());
        }
    }

    @Override
    public Optional<RegionPos> readData(DataInput data) throws IOException {
        if (this.isNullable && data.readBoolean()) {
            return Optional.empty();
        }

        long posLong = data.readLong();
        int sizeX = data.readInt();
        int sizeZ = data.readInt();

        BlockPos pos = BlockPos.m_122022_(posLong);

        return Optional.of(RegionPos.of(pos.m_123341_(), pos.m_123343_(), sizeX, sizeZ));
    }

    @Override
    public Optional<Tag> writeNbt(@Nullable RegionPos value) {
        if (value == null) {
            return Optional.empty();
        }

        // Each entry is added only if the LONG or INT adapter yields a tag, and readNbt rejects a
        // compound missing any of the three.
        CompoundTag tag = new CompoundTag();

        Adapters.LONG.writeNbt(BlockPos.m_121882_(value.m_123341_(), value.m_123342_(), value.m_123343_()))
                .ifPresent(t -> tag.m_128365_("Pos", t));
        Adapters.INT.writeNbt(value.getSizeX()).ifPresent(t -> tag.m_128365_("SizeX", t));
        Adapters.INT.writeNbt(value.getSizeZ()).ifPresent(t -> tag.m_128365_("SizeZ", t));


        return Optional.of(tag);
    }

    @Override
    public Optional<RegionPos> readNbt(@Nullable Tag nbt) {
        // A null tag is handled here because the adapter accepts null input; any non-compound tag
        // also falls through to empty below.
        if (nbt == null) {
            return Optional.empty();
        }

        if (nbt instanceof CompoundTag tag) {
            Long posLong = Adapters.LONG.readNbt(tag.m_128423_("Pos")).orElse(null);
            Integer sizeX = Adapters.INT.readNbt(tag.m_128423_("SizeX")).orElse(null);
            Integer sizeZ = Adapters.INT.readNbt(tag.m_128423_("SizeZ")).orElse(null);

            // All three entries must be present and readable; if any one fails, the whole result
            // is empty rather than partly defaulted.
            if (posLong != null && sizeX != null && sizeZ != null) {
                // Here the long is decoded with BlockPos.m_121983_ and BlockPos.m_122015_
                // directly, without building a BlockPos instance.
                return Optional.of(RegionPos.of(BlockPos.m_121983_(posLong), BlockPos.m_122015_(posLong), sizeX, sizeZ));
            }
        }

        return Optional.empty();
    }

    @Override
    public Optional<JsonElement> writeJson(@Nullable RegionPos value) {
        if (value == null) {
            return Optional.empty();
        }

        // The container is a JsonObject with fields x, y, z, sizeX and sizeZ, e.g.
        // {"x":16,"y":64,"z":-32,"sizeX":8,"sizeZ":8}.
        JsonObject array = new JsonObject();

        Adapters.INT.writeJson(value.m_123341_()).ifPresent(t -> array.add("x", t));
        Adapters.INT.writeJson(value.m_123342_()).ifPresent(t -> array.add("y", t));
        Adapters.INT.writeJson(value.m_123343_()).ifPresent(t -> array.add("z", t));
        Adapters.INT.writeJson(value.getSizeX()).ifPresent(t -> array.add("sizeX", t));
        Adapters.INT.writeJson(value.getSizeZ()).ifPresent(t -> array.add("sizeZ", t));

        return Optional.of(array);
    }

    @Override
    public Optional<RegionPos> readJson(@Nullable JsonElement json) {
        if (json == null) {
            return Optional.empty();
        }

        if (json instanceof JsonObject object) {
            // Unlike readNbt, a missing or unreadable field defaults to 0 instead of failing, so
            // an empty object {} reads as a region at 0, 0 with both sizes 0.
            int x = Adapters.INT.readJson(object.get("x")).orElse(0);
            int y = Adapters.INT.readJson(object.get("y")).orElse(0);
            int z = Adapters.INT.readJson(object.get("z")).orElse(0);
            int sizeX = Adapters.INT.readJson(object.get("sizeX")).orElse(0);
            int sizeZ = Adapters.INT.readJson(object.get("sizeZ")).orElse(0);

            return Optional.of(RegionPos.of(x, z, sizeX, sizeZ));
        }

        // Arrays, primitives and JSON null values are not objects and give empty.
        return Optional.empty();
    }
}
