/*
 * Holds a mutable pair of int coordinates that can be added, subtracted and converted to and from
 * a bit buffer, NBT and JSON through the ISerializable contract. The arithmetic methods build new
 * instances and leave the receiver untouched, while each read method overwrites x and y in place.
 * Both write methods emit the two-element array form, and the NBT and JSON readers also accept an
 * object-style form keyed by "x" and "y".
 */
package selnenor.vault.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;

import java.util.Optional;

import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class Vec2i implements ISerializable<Tag, JsonElement> {
    public static final Vec2i ZERO = new Vec2i();

    private int x;
    private int y;

    public Vec2i() {
        this(0, 0);
    }

    public Vec2i(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public Vec2i add(int x, int y) {
        return new Vec2i(this.x + x, this.y + y);
    }

    public Vec2i add(Vec2i other) {
        return this.add(other.x, other.y);
    }

    /**
     * Negates both arguments and reuses add, so (5,5).subtract(2,3) gives (3,2).
     */
    public Vec2i subtract(int x, int y) {
        return this.add(-x, -y);
    }

    public Vec2i subtract(Vec2i other) {
        return this.subtract(other.x, other.y);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // x is written before y, and readBits must read them back in the same order.
        Adapters.INT.writeBits(this.x, buffer);
        Adapters.INT.writeBits(this.y, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // orElseThrow makes a failed read abort instead of leaving a default value in place.
        this.x = Adapters.INT.readBits(buffer).orElseThrow();
        this.y = Adapters.INT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<Tag> writeNbt() {
        return Adapters.INT_ARRAY.writeNbt(new int[] { this.x, this.y });
    }

    @Override
    public void readNbt(Tag nbt) {
        if (nbt instanceof CollectionTag) {
            // Only the first two elements are used; an array shorter than two fails on the index
            // access below.
            int[] array = Adapters.INT_ARRAY.readNbt(nbt)
                    .orElseThrow();

            this.x = array[0];
            this.y = array[1];
        } else if (nbt instanceof CompoundTag c) {
            // Compound form keyed by "x" and "y"; writeNbt never produces it, so it is only
            // accepted on read.
            this.x = c.m_128451_("x");
            this.y = c.m_128451_("y");
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Optional<JsonElement> writeJson() {
        return Adapters.INT_ARRAY.writeJson(new int[] { this.x, this.y });
    }

    @Override
    public void readJson(JsonElement json) {
        if (json instanceof JsonArray array) {
            int[] value = Adapters.INT_ARRAY.readJson(array)
                    .orElseThrow();

            this.x = value[0];
            this.y = value[1];
        } else if (json instanceof JsonObject object) {
            // A missing key falls back to 0, so {"x":3} reads as (3,0).
            this.x = object.has("x") ? object.get("x").getAsInt() : 0;
            this.y = object.has("y") ? object.get("y").getAsInt() : 0;
        } else {
            throw new UnsupportedOperationException();
        }
    }
}
