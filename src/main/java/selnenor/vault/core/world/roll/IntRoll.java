/*
 * Represents an integer range that is sampled with a RandomSource, plus the codecs that move it
 * between bit streams, Netty buffers, Java data streams, NBT and JSON. The two subclasses answer
 * get, getMin and getMax from their fields, and getMean and the adapter read values only through
 * getMin and getMax, so a Constant is written through getMin. Every binary form uses one layout: a
 * null flag, a constant flag, the minimum, then the maximum only for non-constant rolls, and each
 * read method consumes the fields in that same order. NBT and JSON write a bare number for a
 * constant and a typed compound or object for a uniform roll.
 */
package selnenor.vault.core.world.roll;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * A whole number drawn at random: either a constant or uniform between two bounds (both included).
 * A constant is stored as a bare number, a uniform roll as {"type": "uniform", "min", "max"}.
 */
public abstract class IntRoll {

    public static IntRoll ofConstant(int count) {
        return new Constant(count);
    }

    public static IntRoll ofUniform(int min, int max) {
        return new Uniform(min, max);
    }

    /**
     * Picks one roll by weight and rolls it; the fallback is returned when the list is empty or
     * missing.
     */
    public static int rollWeighted(@Nullable WeightedList<IntRoll> rolls, RandomSource random, int fallback) {
        // A null list is treated like an empty one, so callers may pass a missing table and still
        // get the fallback without checking it themselves.
        if (rolls == null) {
            return fallback;
        }

        // The same random source first picks the entry and then rolls it; if getRandom yields no
        // entry the fallback is used, so the result is always either a rolled value or the
        // fallback.
        return rolls.getRandom(random).map(roll -> roll.get(random)).orElse(fallback);
    }

    public abstract int get(RandomSource random);

    public abstract int getMin();

    public abstract int getMax();

    /**
     * The bounds are averaged in floating point, so Uniform 1-4 gives 2.5 rather than a truncated
     * 2; a Constant gives its own count.
     */
    public double getMean() {
        return (this.getMin() + this.getMax()) / 2.0D;
    }

    public static class Constant extends IntRoll {
        /**
         * The one value every call returns; it also serves as both bounds, so getMin and getMax
         * are equal.
         */
        private final int count;

        public Constant(int count) {
            this.count = count;
        }

        public int getCount() {
            return this.count;
        }

        @Override
        public int get(RandomSource random) {
            return this.count;
        }

        @Override
        public int getMin() {
            return this.count;
        }

        @Override
        public int getMax() {
            return this.count;
        }

        @Override
        public String toString() {
            return String.valueOf(this.count);
        }
    }

    public static class Uniform extends IntRoll {
        /**
         * Inclusive bounds stored exactly as given; nothing here reorders them, so max may be
         * below min.
         */
        private final int min;
        private final int max;

        public Uniform(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * nextInt(max - min + 1) yields an offset from 0 to max - min, so for 3-5 the offset is 0,
         * 1 or 2 and the result is 3, 4 or 5.
         */
        @Override
        public int get(RandomSource random) {
            // A maximum below the minimum gives the minimum.
            return this.max <= this.min ? this.min : this.min + random.nextInt(this.max - this.min + 1);
        }

        @Override
        public int getMin() {
            return this.min;
        }

        @Override
        public int getMax() {
            return this.max;
        }

        @Override
        public String toString() {
            // Hyphen-joined for display; a negative bound prints as, for example, "-2--1".
            return this.min + "-" + this.max;
        }
    }

    public static class Adapter implements ISimpleAdapter<IntRoll, Tag, JsonElement> {

        public Adapter() {
        }

        @Override
        public void writeBits(@Nullable IntRoll value, BitBuffer buffer) {
            // The leading flag lets a null value round-trip: readBits returns empty when it is
            // true and reads nothing further.
            buffer.writeBoolean(value == null);

            if (value != null) {
                // The constant flag tells the reader whether a second int follows; a Constant
                // stores its count through getMin.
                buffer.writeBoolean(value instanceof Constant);
                buffer.writeInt(value.getMin());

                // A Constant skips max because it equals min, so the record is one int shorter.
                if (!(value instanceof Constant)) {
                    buffer.writeInt(value.getMax());
                }
            }
        }

        @Override
        public Optional<IntRoll> readBits(BitBuffer buffer) {
            if (buffer.readBoolean()) {
                return Optional.empty();
            }

            // The flag and min are read before max to match the write order; a uniform roll reads
            // its one extra int inside the ofUniform call.
            boolean constant = buffer.readBoolean();
            int min = buffer.readInt();
            return Optional.of(constant ? ofConstant(min) : ofUniform(min, buffer.readInt()));
        }

        @Override
        public void writeBytes(@Nullable IntRoll value, ByteBuf buffer) {
            buffer.writeBoolean(value == null);

            if (value != null) {
                buffer.writeBoolean(value instanceof Constant);
                buffer.writeInt(value.getMin());

                if (!(value instanceof Constant)) {
                    buffer.writeInt(value.getMax());
                }
            }
        }

        @Override
        public Optional<IntRoll> readBytes(ByteBuf buffer) {
            if (buffer.readBoolean()) {
                return Optional.empty();
            }

            boolean constant = buffer.readBoolean();
            int min = buffer.readInt();
            return Optional.of(constant ? ofConstant(min) : ofUniform(min, buffer.readInt()));
        }

        @Override
        public void writeData(@Nullable IntRoll value, DataOutput data) throws IOException {
            data.writeBoolean(value == null);

            if (value != null) {
                data.writeBoolean(value instanceof Constant);
                data.writeInt(value.getMin());

                if (!(value instanceof Constant)) {
                    data.writeInt(value.getMax());
                }
            }
        }

        @Override
        public Optional<IntRoll> readData(DataInput data) throws IOException {
            if (data.readBoolean()) {
                return Optional.empty();
            }

            boolean constant = data.readBoolean();
            int min = data.readInt();
            return Optional.of(constant ? ofConstant(min) : ofUniform(min, data.readInt()));
        }

        @Override
        public Optional<Tag> writeNbt(@Nullable IntRoll value) {
            if (value == null) {
                return Optional.empty();
            }

            if (value instanceof Constant) {
                // A constant becomes a bare numeric tag, which readNbt takes back through its
                // NumericTag branch.
                return Optional.of(IntTag.m_128679_(value.getMin()));
            }

            CompoundTag nbt = new CompoundTag();
            // The "type" entry is written, but readNbt never checks it and decides only by the
            // presence of "count".
            nbt.m_128359_("type", "uniform");
            nbt.m_128405_("min", value.getMin());
            nbt.m_128405_("max", value.getMax());
            return Optional.of(nbt);
        }

        @Override
        public Optional<IntRoll> readNbt(@Nullable Tag nbt) {
            // Any numeric tag is accepted, not only the int tag that writeNbt makes.
            if (nbt instanceof NumericTag number) {
                return Optional.of(ofConstant(number.m_7047_()));
            }

            if (nbt instanceof CompoundTag compound) {
                // writeNbt never writes a "count" compound, but one is still read as a constant.
                if (compound.m_128441_("count")) {
                    return Optional.of(ofConstant(compound.m_128451_("count")));
                }

                // Any other compound is read as uniform from "min" and "max", whatever its "type"
                // says.
                return Optional.of(ofUniform(compound.m_128451_("min"), compound.m_128451_("max")));
            }

            // Null or any other kind of tag gives empty.
            return Optional.empty();
        }

        @Override
        public Optional<JsonElement> writeJson(@Nullable IntRoll value) {
            if (value == null) {
                return Optional.empty();
            }

            if (value instanceof Constant) {
                // Mirrors writeNbt: a bare JSON number for a constant, which readJson's primitive
                // branch reads back.
                return Optional.of(new JsonPrimitive(value.getMin()));
            }

            JsonObject json = new JsonObject();
            json.addProperty("type", "uniform");
            json.addProperty("min", value.getMin());
            json.addProperty("max", value.getMax());
            return Optional.of(json);
        }

        @Override
        public Optional<IntRoll> readJson(@Nullable JsonElement json) {
            // Only numeric primitives qualify; a string or boolean primitive falls through and
            // yields empty.
            if (json instanceof JsonPrimitive primitive && primitive.isNumber()) {
                return Optional.of(ofConstant(primitive.getAsInt()));
            }

            if (json instanceof JsonObject object) {
                // "count" wins when an object also has "min" and "max".
                if (object.has("count")) {
                    return Optional.of(ofConstant(object.get("count").getAsInt()));
                }

                // Unlike readNbt, both bounds are required here; an object with only one of them
                // yields empty.
                if (object.has("min") && object.has("max")) {
                    return Optional.of(ofUniform(object.get("min").getAsInt(), object.get("max").getAsInt()));
                }
            }

            return Optional.empty();
        }
    }
}
