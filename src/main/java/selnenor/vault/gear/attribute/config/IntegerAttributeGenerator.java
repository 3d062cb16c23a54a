/*
 * Rolls int values from a Range config and reports the lowest min and highest rolled maximum over
 * a list of ranges, and where a value falls between them. Unlike the double and float ranges, the
 * two-argument constructor sets step 1, so such a range rolls every whole number from min to max.
 */
package selnenor.vault.gear.attribute.config;

import com.google.gson.annotations.Expose;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

/**
 * Rolls a int between min and max on the grid of step (min, min + step, … up to max).
 */
public class IntegerAttributeGenerator extends ConfigurableAttributeGenerator<Integer, IntegerAttributeGenerator.Range> {
    @Override
    public Class<Range> getConfigurationObjectClass() {
        return Range.class;
    }

    @Override
    public Integer generateRandomValue(Range object, Random random) {
        return object.getRandom(random);
    }

    @Override
    public Optional<Integer> getMinimumValue(List<Range> configurations) {
        return configurations.stream().map(Range::getMin).min(Comparator.naturalOrder());
    }

    @Override
    public Optional<Integer> getMaximumValue(List<Range> configurations) {
        return configurations.stream().map(Range::getRolledMaximum).max(Comparator.naturalOrder());
    }

    @Override
    public Optional<Float> getRollPercentage(Integer value, List<Range> configurations) {
        Optional<Integer> min = this.getMinimumValue(configurations);
        Optional<Integer> max = this.getMaximumValue(configurations);
        if (min.isEmpty() || max.isEmpty()) {
            return Optional.empty();
        }
        double low = min.get().doubleValue();
        double high = max.get().doubleValue();
        if (high <= low) {
            return Optional.of(1.0F);
        }
        // With low 2 and high 10, a value of 4 gives 2 / 8 = 0.25.
        return Optional.of((float) Math.max(0.0, Math.min(1.0, (value.doubleValue() - low) / (high - low))));
    }

    public static class Range {
        @Expose
        public int min;
        @Expose
        public int max;
        @Expose
        public int step;

        public Range(int min, int max, int step) {
            this.min = min;
            this.max = max;
            this.step = step;
        }

        public Range(int min, int max) {
            this(min, max, 1);
        }

        public int getMin() {
            return this.min;
        }

        public int getMax() {
            return this.max;
        }

        public int getStep() {
            return this.step;
        }

        /**
         * The highest value on the step grid that does not pass max.
         */
        public int getRolledMaximum() {
            if (this.step <= 0 || this.max <= this.min) {
                return this.max <= this.min ? this.min : this.max;
            }
            // For min 1, max 9 and step 3, the quotient 8 / 3 ≈ 2.67 floors to 2, so the grid is
            // 1, 4, 7 and the rolled maximum is 7, not 9.
            long steps = (long) Math.floor((this.max - this.min) / (double) this.step + 1.0E-6);
            return (int) (this.min + steps * this.step);
        }

        public int getRandom(Random random) {
            if (this.step <= 0 || this.max <= this.min) {
                // With step 0 or below, the spread max - min + 1 is taken in long so it cannot
                // overflow int, and flooring nextDouble times that spread makes max reachable:
                // 1..3 gives 1, 2 or 3 with equal odds.
                return this.max <= this.min ? this.min : (int) (this.min + (long) (random.nextDouble() * ((long) this.max - this.min + 1)));
            }
            long steps = (long) Math.floor((this.max - this.min) / (double) this.step + 1.0E-6);
            // For 1..10 by 3 there are 3 steps, so the roll is one of 1, 4, 7 or 10.
            return this.min + random.nextInt((int) steps + 1) * this.step;
        }
    }
}
