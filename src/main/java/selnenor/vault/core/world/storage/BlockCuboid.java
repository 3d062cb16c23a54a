/*
 * Models an inclusive box of block coordinates and the operations used on it: containment tests,
 * shifting, growing, merging, rotating and conversion to an AABB. Every operation builds a new
 * cuboid through of, whose constructor re-sorts the corners, so results stay ordered even when
 * inputs cross, as with a negative grow or a rotation. The nested adapter serializes the six
 * bounds as min x, y, z then max x, y, z, and it reads and writes them through toArray and
 * fromArray in that order.
 */
package selnenor.vault.core.world.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * An axis-aligned box of blocks; both corners are inside it. The corners are sorted on creation,
 * so min is never above max on any axis.
 */
public class BlockCuboid {

    /**
     * Inclusive bounds; the constructor keeps each min at or below the matching max.
     */
    private final int minX, minY, minZ;
    private final int maxX, maxY, maxZ;

    /**
     * Takes the corners in either order: x1 5 and x2 1 store minX 1 and maxX 5.
     */
    protected BlockCuboid(int x1, int y1, int z1, int x2, int y2, int z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public static BlockCuboid of(int x1, int y1, int z1, int x2, int y2, int z2) {
        return new BlockCuboid(x1, y1, z1, x2, y2, z2);
    }

    public static BlockCuboid of(BlockPos a, BlockPos b) {
        // Both positions are unpacked with the same three accessors in the same order, so the two
        // corners may be given in any order.
        return of(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    public static BlockCuboid of(BlockPos pos) {
        // A single-block cuboid whose min and max are the same position.
        return of(pos, pos);
    }

    public int getMinX() {
        return this.minX;
    }

    public int getMinY() {
        return this.minY;
    }

    public int getMinZ() {
        return this.minZ;
    }

    public int getMaxX() {
        return this.maxX;
    }

    public int getMaxY() {
        return this.maxY;
    }

    public int getMaxZ() {
        return this.maxZ;
    }

    public BlockPos getMin() {
        // A new BlockPos is built on every call; nothing is cached.
        return new BlockPos(this.minX, this.minY, this.minZ);
    }

    public BlockPos getMax() {
        return new BlockPos(this.maxX, this.maxY, this.maxZ);
    }

    public boolean contains(BlockPos pos) {
        return this.contains(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public boolean contains(int x, int y, int z) {
        // Both ends are inclusive, so a one-block cuboid contains exactly that block.
        return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY && z >= this.minZ && z <= this.maxZ;
    }

    public BlockCuboid offset(BlockPos offset) {
        return this.offset(offset.m_123341_(), offset.m_123342_(), offset.m_123343_());
    }

    public BlockCuboid offset(int dx, int dy, int dz) {
        // Both corners move by the same amount, so their order is kept.
        return of(this.minX + dx, this.minY + dy, this.minZ + dz, this.maxX + dx, this.maxY + dy, this.maxZ + dz);
    }

    /**
     * The cuboid grown by the amounts on both sides of each axis.
     */
    public BlockCuboid grow(int x, int y, int z) {
        // grow(1, 0, 0) on x 0..0 gives x -1..1, three blocks wide. Negative amounts shrink the
        // cuboid, and if they overshoot, of swaps the corners rather than keeping an inverted box.
        return of(this.minX - x, this.minY - y, this.minZ - z, this.maxX + x, this.maxY + y, this.maxZ + z);
    }

    /**
     * The box covering every block of the cuboid whole.
     */
    public AABB toAABB() {
        // The max side is pushed out by one so the box covers whole blocks: the single block at 0,
        // 0, 0 becomes the box from 0 to 1 on each axis.
        return new AABB(this.minX, this.minY, this.minZ, this.maxX + 1, this.maxY + 1, this.maxZ + 1);
    }

    /**
     * The smallest cuboid holding both; empty when the other is missing.
     */
    public Optional<BlockCuboid> combine(@Nullable BlockCuboid other) {
        if (other == null) {
            return Optional.empty();
        }

        // Takes the smaller min and the larger max on each axis, so any gap between the two
        // cuboids is covered too.
        return Optional.of(of(Math.min(this.minX, other.minX), Math.min(this.minY, other.minY), Math.min(this.minZ, other.minZ),
                Math.max(this.maxX, other.maxX), Math.max(this.maxY, other.maxY), Math.max(this.maxZ, other.maxZ)));
    }

    /**
     * Rotates both corners about the pivot on the horizontal plane. Centered turns about the middle
     * of the pivot block, otherwise about its lower corner.
     */
    public BlockCuboid rotate(Rotation rotation, BlockPos pivot, boolean centered) {
        // The rotated corners can come out with min above max on x or z, so they go through of to
        // be re-sorted.
        BlockPos a = rotate(this.getMin(), rotation, pivot, centered);
        BlockPos b = rotate(this.getMax(), rotation, pivot, centered);
        return of(a, b);
    }

    public static BlockPos rotate(BlockPos pos, Rotation rotation, BlockPos pivot, boolean centered) {
        // Only x and z change; y is copied from pos. With pivot 0, 0, 0 and pos x 2, z 1 under
        // CLOCKWISE_90 uncentered: dx 2, dz 1, so x = -1 - 1 = -2 and z = 2; centered gives x -1
        // and z 2.
        int dx = pos.m_123341_() - pivot.m_123341_();
        int dz = pos.m_123343_() - pivot.m_123343_();
        // The shift of one is subtracted only on the axes that are negated.
        int shift = centered ? 0 : 1;
        int x, z;

        switch (rotation) {
            case CLOCKWISE_90 -> { x = -dz - shift; z = dx; }
            case CLOCKWISE_180 -> { x = -dx - shift; z = -dz - shift; }
            case COUNTERCLOCKWISE_90 -> { x = dz; z = -dx - shift; }
            // NONE, like any other value, leaves the offsets unchanged.
            default -> { x = dx; z = dz; }
        }

        return new BlockPos(pivot.m_123341_() + x, pos.m_123342_(), pivot.m_123343_() + z);
    }

    @Override
    public boolean equals(Object o) {
        // Compares all six bounds; because the corners are sorted, cuboids built from the same
        // corners in either order are equal.
        return o instanceof BlockCuboid other && this.minX == other.minX && this.minY == other.minY && this.minZ == other.minZ
                && this.maxX == other.maxX && this.maxY == other.maxY && this.maxZ == other.maxZ;
    }

    @Override
    public int hashCode() {
        // Folds the six bounds in field order with multiplier 31 over the same fields equals
        // compares; int overflow just wraps.
        int hash = this.minX;
        hash = 31 * hash + this.minY;
        hash = 31 * hash + this.minZ;
        hash = 31 * hash + this.maxX;
        hash = 31 * hash + this.maxY;
        return 31 * hash + this.maxZ;
    }

    @Override
    public String toString() {
        return "[" + this.minX + ", " + this.minY + ", " + this.minZ + "] -> [" + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
    }

    private int[] toArray() {
        // This order is the stored order for every adapter format, and fromArray reads the same
        // indices.
        return new int[] {this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ};
    }

    private static BlockCuboid fromArray(int[] values) {
        // Reads indices 0 to 5 and goes through of, so a stored array whose bounds are swapped is
        // still normalized.
        return of(values[0], values[1], values[2], values[3], values[4], values[5]);
    }

    /**
     * Stored as the six bounds min x, y, z then max x, y, z: an int array in NBT, a number array in
     * JSON (an object with "min" and "max" arrays is also read).
     */
    public static class Adapter implements ISimpleAdapter<BlockCuboid, Tag, JsonElement> {

        public Adapter() {
        }

        @Override
        public void writeBits(@Nullable BlockCuboid value, BitBuffer buffer) {
            // A null flag, then exactly six ints with no length prefix.
            buffer.writeBoolean(value == null);

            if (value != null) {
                for (int bound : value.toArray()) {
                    buffer.writeInt(bound);
                }
            }
        }

        @Override
        public Optional<BlockCuboid> readBits(BitBuffer buffer) {
            if (buffer.readBoolean()) {
                return Optional.empty();
            }

            // Always six ints in toArray order, matching writeBits.
            int[] values = new int[6];

            for (int i = 0; i < values.length; i++) {
                values[i] = buffer.readInt();
            }

            return Optional.of(fromArray(values));
        }

        @Override
        public void writeBytes(@Nullable BlockCuboid value, ByteBuf buffer) {
            buffer.writeBoolean(value == null);

            if (value != null) {
                for (int bound : value.toArray()) {
                    buffer.writeInt(bound);
                }
            }
        }

        @Override
        public Optional<BlockCuboid> readBytes(ByteBuf buffer) {
            if (buffer.readBoolean()) {
                return Optional.empty();
            }

            int[] values = new int[6];

            for (int i = 0; i < values.length; i++) {
                values[i] = buffer.readInt();
            }

            return Optional.of(fromArray(values));
        }

        @Override
        public void writeData(@Nullable BlockCuboid value, DataOutput data) throws IOException {
            data.writeBoolean(value == null);

            if (value != null) {
                for (int bound : value.toArray()) {
                    data.writeInt(bound);
                }
            }
        }

        @Override
        public Optional<BlockCuboid> readData(DataInput data) throws IOException {
            if (data.readBoolean()) {
                return Optional.empty();
            }

            int[] values = new int[6];

            for (int i = 0; i < values.length; i++) {
                values[i] = data.readInt();
            }

            return Optional.of(fromArray(values));
        }

        @Override
        public Optional<Tag> writeNbt(@Nullable BlockCuboid value) {
            // The six bounds become one int array tag.
            return value == null ? Optional.empty() : Optional.of(new IntArrayTag(value.toArray()));
        }

        @Override
        public Optional<BlockCuboid> readNbt(@Nullable Tag nbt) {
            // An array of any other length gives empty rather than being partly read.
            if (nbt instanceof IntArrayTag array && array.m_128648_().length == 6) {
                return Optional.of(fromArray(array.m_128648_()));
            }

            return Optional.empty();
        }

        @Override
        public Optional<JsonElement> writeJson(@Nullable BlockCuboid value) {
            if (value == null) {
                return Optional.empty();
            }

            JsonArray array = new JsonArray();

            for (int bound : value.toArray()) {
                // Six numbers in toArray order, the shape readJson checks first.
                array.add(bound);
            }

            return Optional.of(array);
        }

        @Override
        public Optional<BlockCuboid> readJson(@Nullable JsonElement json) {
            // Only an array of exactly six elements is read as bounds; any other size falls
            // through to the object check.
            if (json instanceof JsonArray array && array.size() == 6) {
                int[] values = new int[6];

                for (int i = 0; i < values.length; i++) {
                    values[i] = array.get(i).getAsInt();
                }

                return Optional.of(fromArray(values));
            }

            // The object form needs "min" and "max" as arrays and reads their first three entries
            // each; the two corners are re-sorted by of.
            if (json instanceof JsonObject object && object.get("min") instanceof JsonArray min && object.get("max") instanceof JsonArray max) {
                return Optional.of(of(min.get(0).getAsInt(), min.get(1).getAsInt(), min.get(2).getAsInt(),
                        max.get(0).getAsInt(), max.get(1).getAsInt(), max.get(2).getAsInt()));
            }

            // Null and every other shape give empty.
            return Optional.empty();
        }
    }
}
