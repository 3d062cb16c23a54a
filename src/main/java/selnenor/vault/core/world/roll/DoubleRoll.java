/*
 * Models a double that is either fixed or drawn uniformly. Its Adapter converts rolls to and from
 * a bit buffer, a Netty byte buffer, DataOutput/DataInput, NBT and JSON. The three binary forms
 * share one layout, and each reader must consume fields in the order its writer produced them. The
 * writers store getMin and getMax, so a Constant is written through getMin.
 */
package selnenor.vault.core.world.roll;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * A double drawn at random: either a constant or uniform between two bounds.
 * A constant is stored as a bare number, a uniform roll as {"type": "uniform", "min", "max"}.
 */
public abstract class DoubleRoll {

    public static DoubleRoll ofConstant(double count) {
        return new Constant(count);
    }

    public static DoubleRoll ofUniform(double min, double max) {
        return new Uniform(min, max);
    }

    /**
     * Draws one value; a Constant ignores the random source.
     */
    public abstract double get(RandomSource random);

    /**
     * For a Constant both bounds equal its count.
     */
    public abstract double getMin();

    public abstract double getMax();

    public static class Constant extends DoubleRoll {
        private final double count;

        public Constant(double count) {
            this.count = count;
        }

        public double getCount() {
            return this.count;
        }

        @Override
        public double get(RandomSource random) {
            return this.count;
        }

        @Override
        public double getMin() {
            return this.count;
        }

        @Override
        public double getMax() {
            return this.count;
        }

        @Override
        public String toString() {
            return String.valueOf(this.count);
        }
    }

    public static class Uniform extends DoubleRoll {
        private final double min;
        private final double max;

        public Uniform(double min, double max) {
            this.min = min;
            this.max = max;
        }

        /**
         * min 2, max 5 and a draw of 0.5 give 2 + 0.5 * 3 = 3.5.
         */
        @Override
        public double get(RandomSource random) {
            // A maximum below the minimum gives the minimum.
            return this.max <= this.min ? this.min : this.min + random.nextDouble() * (this.max - this.min);
        }

        @Override
        public double getMin() {
            return this.min;
        }

        @Override
        public double getMax() {
            return this.max;
        }

        @Override
        public String toString() {
            // Prints, for example, 1.0-3.0 for min 1 and max 3.
            return this.min + "-" + this.max;
        }
    }

    /**
     * Each binary form writes a null flag, a constant flag, the min and, for a non-constant roll,
     * the max; a null roll is only the flag.
     */
    public static class Adapter implements ISimpleAdapter<DoubleRoll, Tag, JsonElement> {

        public Adapter() {
        }

        @Override
        public void writeBits(@Nullable DoubleRoll value, BitBuffer buffer) {
            // True marks a null roll, which the readers turn into an empty Optional.
            buffer.writeBoolean(value == null);

            if (value != null) {
                buffer.writeBoolean(value instanceof Constant);
                buffer.writeDouble(value.getMin());

                if (!(value instanceof Constant)) {
                    buffer.writeDouble(value.getMax());
                }
            }
        }

        @Override
        public Optional<DoubleRoll> readBits(BitBuffer buffer) {
            if (buffer.readBoolean()) {
                return Optional.empty();
            }

            // The constant flag decides whether a max follows; reading in another order would
            // misalign every later field in the buffer.
            boolean constant = buffer.readBoolean();
            double min = buffer.readDouble();
            return Optional.of(constant ? ofConstant(min) : ofUniform(min, buffer.readDouble()));
        }

        @Override
        public void writeBytes(@Nullable DoubleRoll value, ByteBuf buffer) {
            buffer.writeBoolean(value == null);

            if (value != null) {
                buffer.writeBoolean(value instanceof Constant);
                buffer.writeDouble(value.getMin());

                if (!(value instanceof Constant)) {
                    buffer.writeDouble(value.getMax());
                }
            }
        }

        @Override
        public Optional<DoubleRoll> readBytes(ByteBuf buffer) {
            if (buffer.readBoolean()) {
                return Optional.empty();
            }

            boolean constant = buffer.readBoolean();
            double min = buffer.readDouble();
            return Optional.of(constant ? ofConstant(min) : ofUniform(min, buffer.readDouble()));
        }

        /**
         * DataOutput variant of the same layout; an IOException from the stream propagates to the
         * caller.
         */
        @Override
        public void writeData(@Nullable DoubleRoll value, DataOutput data) throws IOException {
            data.writeBoolean(value == null);

            if (value != null) {
                data.writeBoolean(value instanceof Constant);
                data.writeDouble(value.getMin());

                if (!(value instanceof Constant)) {
                    data.writeDouble(value.getMax());
                }
            }
        }

        @Override
        public Optional<DoubleRoll> readData(DataInput data) throws IOException {
            if (data.readBoolean()) {
                return Optional.empty();
            }

            boolean constant = data.readBoolean();
            double min = data.readDouble();
            return Optional.of(constant ? ofConstant(min) : ofUniform(min, data.readDouble()));
        }

        /**
         * A constant becomes a bare DoubleTag and a uniform roll a compound with type, min and
         * max; null gives an empty Optional.
         */
        @Override
        public Optional<Tag> writeNbt(@Nullable DoubleRoll value) {
            if (value == null) {
                return Optional.empty();
            }

            if (value instanceof Constant) {
                return Optional.of(DoubleTag.m_128500_(value.getMin()));
            }

            CompoundTag nbt = new CompoundTag();
            nbt.m_128359_("type", "uniform");
            nbt.m_128347_("min", value.getMin());
            nbt.m_128347_("max", value.getMax());
            return Optional.of(nbt);
        }

        @Override
        public Optional<DoubleRoll> readNbt(@Nullable Tag nbt) {
            // Any numeric tag, not only a double one, reads as a constant.
            if (nbt instanceof NumericTag number) {
                return Optional.of(ofConstant(number.m_7061_()));
            }

            if (nbt instanceof CompoundTag compound) {
                // A compound with a count key reads as a constant even though writeNbt never
                // writes that form; the type key is never checked.
                if (compound.m_128441_("count")) {
                    return Optional.of(ofConstant(compound.m_128459_("count")));
                }

                // Any other compound reads as uniform from its min and max keys.
                return Optional.of(ofUniform(compound.m_128459_("min"), compound.m_128459_("max")));
            }

            // Null and other tag kinds give an empty Optional.
            return Optional.empty();
        }

        @Override
        public Optional<JsonElement> writeJson(@Nullable DoubleRoll value) {
            if (value == null) {
                return Optional.empty();
            }

            if (value instanceof Constant) {
                // A constant is written as a bare JSON number, which the primitive branch of
                // readJson reads back.
                return Optional.of(new JsonPrimitive(value.getMin()));
            }

            JsonObject json = new JsonObject();
            json.addProperty("type", "uniform");
            json.addProperty("min", value.getMin());
            json.addProperty("max", value.getMax());
            return Optional.of(json);
        }

        @Override
        public Optional<DoubleRoll> readJson(@Nullable JsonElement json) {
            // A string primitive, even one holding digits, fails isNumber and falls through to the
            // empty result.
            if (json instanceof JsonPrimitive primitive && primitive.isNumber()) {
                return Optional.of(ofConstant(primitive.getAsDouble()));
            }

            if (json instanceof JsonObject object) {
                if (object.has("count")) {
                    return Optional.of(ofConstant(object.get("count").getAsDouble()));
                }

                // Unlike readNbt, an object needs both min and max; one that lacks either and has
                // no count gives an empty Optional.
                if (object.has("min") && object.has("max")) {
                    return Optional.of(ofUniform(object.get("min").getAsDouble(), object.get("max").getAsDouble()));
                }
            }

            return Optional.empty();
        }
    }
}
