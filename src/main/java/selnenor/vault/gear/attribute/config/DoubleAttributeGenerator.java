/*
 * Rolls double values from a Range config and reports the lowest min and highest rolled maximum
 * over a list of ranges, and where a value falls between them. With step 0, which the two-argument
 * constructor gives, a range rolls anywhere from min up to but not including max. When max is not
 * above min, it always gives min.
 */
package selnenor.vault.gear.attribute.config;

import com.google.gson.annotations.Expose;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

/**
 * Rolls a double between min and max on the grid of step (min, min + step, … up to max).
 */
public class DoubleAttributeGenerator extends ConfigurableAttributeGenerator<Double, DoubleAttributeGenerator.Range> {
    @Override
    public Class<Range> getConfigurationObjectClass() {
        return Range.class;
    }

    @Override
    public Double generateRandomValue(Range object, Random random) {
        return object.getRandom(random);
    }

    @Override
    public Optional<Double> getMinimumValue(List<Range> configurations) {
        return configurations.stream().map(Range::getMin).min(Comparator.naturalOrder());
    }

    @Override
    public Optional<Double> getMaximumValue(List<Range> configurations) {
        return configurations.stream().map(Range::getRolledMaximum).max(Comparator.naturalOrder());
    }

    @Override
    public Optional<Float> getRollPercentage(Double value, List<Range> configurations) {
        Optional<Double> min = this.getMinimumValue(configurations);
        Optional<Double> max = this.getMaximumValue(configurations);
        if (min.isEmpty() || max.isEmpty()) {
            return Optional.empty();
        }
        double low = min.get().doubleValue();
        double high = max.get().doubleValue();
        // When the highest roll does not pass the lowest, any value counts as a full roll, which
        // also avoids dividing by zero.
        if (high <= low) {
            return Optional.of(1.0F);
        }
        // With low 0.5 and high 1.7, a value of 1.3 gives 0.8 / 1.2 ≈ 0.67; values outside the
        // span clamp to 0 or 1.
        return Optional.of((float) Math.max(0.0, Math.min(1.0, (value.doubleValue() - low) / (high - low))));
    }

    public static class Range {
        @Expose
        protected double min;
        @Expose
        protected double max;
        @Expose
        protected double step;

        public Range(double min, double max, double step) {
            this.min = min;
            this.max = max;
            this.step = step;
        }

        public Range(double min, double max) {
            this(min, max, 0.0D);
        }

        public double getMin() {
            return this.min;
        }

        public double getMax() {
            return this.max;
        }

        public double getStep() {
            return this.step;
        }

        /**
         * The highest value on the step grid that does not pass max.
         */
        public double getRolledMaximum() {
            if (this.step <= 0 || this.max <= this.min) {
                return this.max <= this.min ? this.min : this.max;
            }
            // The epsilon keeps a quotient that lands just under a whole number from losing a
            // step: 0.3 / 0.1 evaluates to 2.9999999999999996, which floors to 3 only with it. For
            // min 0.5, max 2.0 and step 0.4, the quotient 3.75 floors to 3, so the grid tops out
            // at 1.7.
            long steps = (long) Math.floor((this.max - this.min) / this.step + 1.0E-6);
            return this.min + steps * this.step;
        }

        public double getRandom(Random random) {
            if (this.step <= 0 || this.max <= this.min) {
                return this.max <= this.min ? this.min : (this.min + random.nextDouble() * (this.max - this.min));
            }
            long steps = (long) Math.floor((this.max - this.min) / this.step + 1.0E-6);
            // Picks one of steps + 1 grid points with equal odds: for the range above, one of 0.5,
            // 0.9, 1.3 or 1.7.
            return this.min + random.nextInt((int) steps + 1) * this.step;
        }
    }
}
