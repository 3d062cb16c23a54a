/*
 * Rolls float values from a Range config and reports the lowest min and highest rolled maximum
 * over a list of ranges, and where a value falls between them. A positive step with max above min
 * gives grid points only. Step 0, the two-argument default, gives any value from min toward max.
 * When max is not above min, the result is min alone.
 */
package selnenor.vault.gear.attribute.config;

import com.google.gson.annotations.Expose;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

/**
 * Rolls a float between min and max on the grid of step (min, min + step, … up to max).
 */
public class FloatAttributeGenerator extends ConfigurableAttributeGenerator<Float, FloatAttributeGenerator.Range> {
    @Override
    public Class<Range> getConfigurationObjectClass() {
        return Range.class;
    }

    @Override
    public Float generateRandomValue(Range object, Random random) {
        return object.getRandom(random);
    }

    @Override
    public Optional<Float> getMinimumValue(List<Range> configurations) {
        return configurations.stream().map(Range::getMin).min(Comparator.naturalOrder());
    }

    @Override
    public Optional<Float> getMaximumValue(List<Range> configurations) {
        return configurations.stream().map(Range::getRolledMaximum).max(Comparator.naturalOrder());
    }

    @Override
    public Optional<Float> getRollPercentage(Float value, List<Range> configurations) {
        Optional<Float> min = this.getMinimumValue(configurations);
        Optional<Float> max = this.getMaximumValue(configurations);
        if (min.isEmpty() || max.isEmpty()) {
            return Optional.empty();
        }
        double low = min.get().doubleValue();
        double high = max.get().doubleValue();
        if (high <= low) {
            return Optional.of(1.0F);
        }
        // With low 1 and high 5, a value of 2 gives 0.25; values outside the span clamp to 0 or 1.
        return Optional.of((float) Math.max(0.0, Math.min(1.0, (value.doubleValue() - low) / (high - low))));
    }

    public static class Range {
        @Expose
        protected float min;
        @Expose
        protected float max;
        @Expose
        protected float step;

        public Range(float min, float max, float step) {
            this.min = min;
            this.max = max;
            this.step = step;
        }

        public Range(float min, float max) {
            this(min, max, 0.0F);
        }

        public float getMin() {
            return this.min;
        }

        public float getMax() {
            return this.max;
        }

        public float getStep() {
            return this.step;
        }

        /**
         * The highest value on the step grid that does not pass max.
         */
        public float getRolledMaximum() {
            if (this.step <= 0 || this.max <= this.min) {
                return this.max <= this.min ? this.min : this.max;
            }
            // The step is widened to double before dividing, so the epsilon works at double
            // precision; min 0, max 1 and step 0.25 give 4 steps and a top of 1.0.
            long steps = (long) Math.floor((this.max - this.min) / (double) this.step + 1.0E-6);
            return this.min + steps * this.step;
        }

        /** The same as {@link #getRolledMaximum()}, as the charm configs call it. */
        public float generateMaximumNumber() {
            return this.getRolledMaximum();
        }

        /** The same as {@link #getRandom(Random)}, as the charm configs call it. */
        public float generateNumber(Random random) {
            return this.getRandom(random);
        }

        public float getRandom(Random random) {
            if (this.step <= 0 || this.max <= this.min) {
                // The continuous roll is computed in double and narrowed to float only at the end.
                return this.max <= this.min ? this.min : (float) (this.min + random.nextDouble() * (this.max - this.min));
            }
            long steps = (long) Math.floor((this.max - this.min) / (double) this.step + 1.0E-6);
            // Multiplying the long step count by the float step gives float grid points: for 0..1
            // by 0.25, one of 0, 0.25, 0.5, 0.75 or 1.
            return this.min + random.nextInt((int) steps + 1) * this.step;
        }
    }
}
