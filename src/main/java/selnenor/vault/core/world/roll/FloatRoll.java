/*
 * Models a float in the same way as the double roll, with a third variant that only yields values
 * on a fixed grid. The Adapter handles bits, Netty bytes, DataOutput/DataInput, NBT and JSON.
 * Readers choose the variant from what they find: the constant flag, the NaN marker, or the count
 * and step keys. Writers and readers therefore have to change together.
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
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * A float drawn at random: either a constant or uniform between two bounds, maybe on steps.
 * A constant is stored as a bare number, a uniform roll as {"type": "uniform", "min", "max"} with
 * "step" for a stepped one. In the binary forms a stepped roll writes NaN before its max and its
 * step after it, so the forms written before steps were kept read as they did.
 */
public abstract class FloatRoll {

    public static FloatRoll ofConstant(float count) {
        return new Constant(count);
    }

    public static FloatRoll ofUniform(float min, float max) {
        return new Uniform(min, max);
    }

    /**
     * Uniform between min and max, but only on the steps min, min + step, ... up to max.
     */
    public static FloatRoll ofUniformedStep(float min, float max, float step) {
        return new UniformedStep(min, max, step);
    }

    /**
     * Draws one value; a Constant ignores the random source.
     */
    public abstract float get(RandomSource random);

    public abstract float getMin();

    public abstract float getMax();

    public static class Constant extends FloatRoll {
        private final float count;

        public Constant(float count) {
            this.count = count;
        }

        public float getCount() {
            return this.count;
        }

        @Override
        public float get(RandomSource random) {
            return this.count;
        }

        @Override
        public float getMin() {
            return this.count;
        }

        @Override
        public float getMax() {
            return this.count;
        }

        @Override
        public String toString() {
            return String.valueOf(this.count);
        }
    }

    public static class Uniform extends FloatRoll {
        private final float min;
        private final float max;

        public Uniform(float min, float max) {
            this.min = min;
            this.max = max;
        }

        /**
         * min 1, max 2 and a draw of 0.25 give 1.25.
         */
        @Override
        public float get(RandomSource random) {
            // A maximum below the minimum gives the minimum.
            return this.max <= this.min ? this.min : this.min + random.nextFloat() * (this.max - this.min);
        }

        @Override
        public float getMin() {
            return this.min;
        }

        @Override
        public float getMax() {
            return this.max;
        }

        @Override
        public String toString() {
            return this.min + "-" + this.max;
        }
    }

    /**
     * Extends Uniform, so it shares its bounds and falls back on its draw; any check for Uniform
     * also matches it.
     */
    public static class UniformedStep extends Uniform {
        private final float step;

        public UniformedStep(float min, float max, float step) {
            super(min, max);
            this.step = step;
        }

        @Override
        public float get(RandomSource random) {
            // A step of zero or less, or a max at or below min, falls back to Uniform's draw,
            // which gives min in the latter case.
            if (this.step <= 0.0F || this.getMax() <= this.getMin()) {
                return super.get(random);
            }

            // Counts the whole steps that fit in the range; the tiny epsilon keeps a quotient like
            // 3.9999 that should be 4 from flooring to 3. With min 0, max 1 and step 0.25 this is
            // 4, so nextInt(5) picks one of the points 0, 0.25, 0.5, 0.75 and 1. With step 0.3 it
            // is 3, and the points stop at 0.9.
            int steps = (int) Math.floor((this.getMax() - this.getMin()) / this.step + 1.0E-4F);
            // Math.min keeps float rounding in index * step from pushing the result past max.
            return Math.min(this.getMax(), this.getMin() + random.nextInt(steps + 1) * this.step);
        }
    }

    /**
     * Every binary form starts with a null flag, a constant flag and the min, then writes the
     * fields of its variant; a Constant writes nothing after its min.
     */
    public static class Adapter implements ISimpleAdapter<FloatRoll, Tag, JsonElement> {

        public Adapter() {
        }

        @Override
        public void writeBits(@Nullable FloatRoll value, BitBuffer buffer) {
            // True marks a null roll; the readers return an empty Optional without reading
            // further.
            buffer.writeBoolean(value == null);

            if (value != null) {
                buffer.writeBoolean(value instanceof Constant);
                buffer.writeFloat(value.getMin());

                // UniformedStep must be checked before the general non-constant branch, because it
                // is also not a Constant and would otherwise be written without its step.
                if (value instanceof UniformedStep stepped) {
                    buffer.writeFloat(Float.NaN);
                    buffer.writeFloat(stepped.getMax());
                    buffer.writeFloat(stepped.step);
                } else if (!(value instanceof Constant)) {
                    buffer.writeFloat(value.getMax());
                }
            }
        }

        @Override
        public Optional<FloatRoll> readBits(BitBuffer buffer) {
            if (buffer.readBoolean()) {
                return Optional.empty();
            }

            boolean constant = buffer.readBoolean();
            float min = buffer.readFloat();
            float max = constant ? min : buffer.readFloat();
            // For a constant no max is read and max just copies min. A NaN max means a stepped
            // roll whose real max and step come next; they are read in that order because Java
            // evaluates arguments left to right.
            return Optional.of(constant ? ofConstant(min) : Float.isNaN(max) ? ofUniformedStep(min, buffer.readFloat(), buffer.readFloat()) : ofUniform(min, max));
        }

        @Override
        public void writeBytes(@Nullable FloatRoll value, ByteBuf buffer) {
            buffer.writeBoolean(value == null);

            if (value != null) {
                buffer.writeBoolean(value instanceof Constant);
                buffer.writeFloat(value.getMin());

                if (value instanceof UniformedStep stepped) {
                    buffer.writeFloat(Float.NaN);
                    buffer.writeFloat(stepped.getMax());
                    buffer.writeFloat(stepped.step);
                } else if (!(value instanceof Constant)) {
                    buffer.writeFloat(value.getMax());
                }
            }
        }

        @Override
        public Optional<FloatRoll> readBytes(ByteBuf buffer) {
            if (buffer.readBoolean()) {
                return Optional.empty();
            }

            boolean constant = buffer.readBoolean();
            float min = buffer.readFloat();
            float max = constant ? min : buffer.readFloat();
            return Optional.of(constant ? ofConstant(min) : Float.isNaN(max) ? ofUniformedStep(min, buffer.readFloat(), buffer.readFloat()) : ofUniform(min, max));
        }

        /**
         * DataOutput variant of the same layout; an IOException from the stream reaches the
         * caller.
         */
        @Override
        public void writeData(@Nullable FloatRoll value, DataOutput data) throws IOException {
            data.writeBoolean(value == null);

            if (value != null) {
                data.writeBoolean(value instanceof Constant);
                data.writeFloat(value.getMin());

                if (value instanceof UniformedStep stepped) {
                    data.writeFloat(Float.NaN);
                    data.writeFloat(stepped.getMax());
                    data.writeFloat(stepped.step);
                } else if (!(value instanceof Constant)) {
                    data.writeFloat(value.getMax());
                }
            }
        }

        @Override
        public Optional<FloatRoll> readData(DataInput data) throws IOException {
            if (data.readBoolean()) {
                return Optional.empty();
            }

            boolean constant = data.readBoolean();
            float min = data.readFloat();
            float max = constant ? min : data.readFloat();
            return Optional.of(constant ? ofConstant(min) : Float.isNaN(max) ? ofUniformedStep(min, data.readFloat(), data.readFloat()) : ofUniform(min, max));
        }

        /**
         * Null gives an empty Optional; a constant becomes a bare FloatTag.
         */
        @Override
        public Optional<Tag> writeNbt(@Nullable FloatRoll value) {
            if (value == null) {
                return Optional.empty();
            }

            if (value instanceof Constant) {
                return Optional.of(FloatTag.m_128566_(value.getMin()));
            }

            CompoundTag nbt = new CompoundTag();
            nbt.m_128359_("type", "uniform");
            nbt.m_128350_("min", value.getMin());
            nbt.m_128350_("max", value.getMax());

            // Only a stepped roll gets a step key, which readNbt uses to choose the variant.
            if (value instanceof UniformedStep stepped) {
                nbt.m_128350_("step", stepped.step);
            }

            return Optional.of(nbt);
        }

        @Override
        public Optional<FloatRoll> readNbt(@Nullable Tag nbt) {
            // Any numeric tag reads as a constant, taken as a float.
            if (nbt instanceof NumericTag number) {
                return Optional.of(ofConstant(number.m_7057_()));
            }

            if (nbt instanceof CompoundTag compound) {
                // A count key wins over every other key, and the type key is never checked.
                if (compound.m_128441_("count")) {
                    return Optional.of(ofConstant(compound.m_128457_("count")));
                }

                // A step key makes the roll stepped; without one the compound reads as plain
                // uniform from min and max.
                if (compound.m_128441_("step")) {
                    return Optional.of(ofUniformedStep(compound.m_128457_("min"), compound.m_128457_("max"), compound.m_128457_("step")));
                }

                return Optional.of(ofUniform(compound.m_128457_("min"), compound.m_128457_("max")));
            }

            // Null and other tag kinds give an empty Optional.
            return Optional.empty();
        }

        @Override
        public Optional<JsonElement> writeJson(@Nullable FloatRoll value) {
            if (value == null) {
                return Optional.empty();
            }

            if (value instanceof Constant) {
                // A constant is a bare JSON number, which the primitive branch of readJson reads
                // back.
                return Optional.of(new JsonPrimitive(value.getMin()));
            }

            JsonObject json = new JsonObject();
            json.addProperty("type", "uniform");
            json.addProperty("min", value.getMin());
            json.addProperty("max", value.getMax());

            if (value instanceof UniformedStep stepped) {
                json.addProperty("step", stepped.step);
            }

            return Optional.of(json);
        }

        @Override
        public Optional<FloatRoll> readJson(@Nullable JsonElement json) {
            // Only numeric primitives count; a string primitive falls through to the empty result.
            if (json instanceof JsonPrimitive primitive && primitive.isNumber()) {
                return Optional.of(ofConstant(primitive.getAsFloat()));
            }

            if (json instanceof JsonObject object) {
                if (object.has("count")) {
                    return Optional.of(ofConstant(object.get("count").getAsFloat()));
                }

                // step only counts alongside both min and max; an object with min and step but no
                // max matches neither branch and gives an empty Optional.
                if (object.has("min") && object.has("max") && object.has("step")) {
                    return Optional.of(ofUniformedStep(object.get("min").getAsFloat(), object.get("max").getAsFloat(), object.get("step").getAsFloat()));
                }

                if (object.has("min") && object.has("max")) {
                    return Optional.of(ofUniform(object.get("min").getAsFloat(), object.get("max").getAsFloat()));
                }
            }

            // Null, non-numeric primitives, arrays and objects that match no branch end here.
            return Optional.empty();
        }
    }
}
