package selnenor.vault.core.util;

import selnenor.vault.core.random.RandomSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

/**
 * Values with weights, kept in insertion order. A value is picked with a chance proportional to its
 * weight; entries with a weight of zero or less are never picked.
 */
public class WeightedList<T> extends LinkedHashMap<T, Double> {

    private static final WeightedList<?> EMPTY = new WeightedList<>();

    public WeightedList() {
    }

    public WeightedList(Map<T, Double> entries) {
        super(entries);
    }

    /**
     * A shared list that holds nothing; callers must not add to it.
     */
    @SuppressWarnings("unchecked")
    public static <T> WeightedList<T> empty() {
        return (WeightedList<T>) EMPTY;
    }

    /** Sets the value's weight from a whole number, as the configs write their defaults. */
    public Double put(T value, int weight) {
        return this.put(value, (Double) (double) weight);
    }

    /**
     * Adds the weight to the value's weight (a new value starts at 0). Returns this for chaining.
     */
    public WeightedList<T> add(T value, double weight) {
        this.merge(value, weight, Double::sum);
        return this;
    }

    public boolean contains(T value) {
        return this.containsKey(value);
    }

    /** A separate list with the same values and weights. */
    public WeightedList<T> copy() {
        return new WeightedList<>(this);
    }

    /**
     * The sum of all positive weights.
     */
    public double getTotalWeight() {
        double total = 0.0D;

        for (double weight : this.values()) {
            total += Math.max(weight, 0.0D);
        }

        return total;
    }

    public Optional<T> getRandom(RandomSource random) {
        return this.pick(random.nextDouble());
    }

    public Optional<T> getRandom(Random random) {
        return this.pick(random.nextDouble());
    }


    /**
     * Picks with an unseeded random.
     */
    public Optional<T> getRandom() {
        return this.pick(Math.random());
    }

    private Optional<T> pick(double roll) {
        double total = this.getTotalWeight();

        if (total <= 0.0D) {
            return Optional.empty();
        }

        double target = roll * total;

        for (Map.Entry<T, Double> entry : this.entrySet()) {
            double weight = Math.max(entry.getValue(), 0.0D);

            if (target < weight) {
                return Optional.ofNullable(entry.getKey());
            }

            target -= weight;
        }

        return Optional.empty();
    }

    /**
     * Picks up to count values without picking one twice; each pick is weighted among the values
     * not yet picked. Stops early when no pickable value is left.
     */
    public List<T> getNRandom(int count, RandomSource random) {
        WeightedList<T> remaining = new WeightedList<>(this);
        List<T> picked = new ArrayList<>(Math.max(0, Math.min(count, this.size())));

        for (int i = 0; i < count; i++) {
            Optional<T> value = remaining.getRandom(random);

            if (value.isEmpty()) {
                break;
            }

            picked.add(value.get());
            remaining.remove(value.get());
        }

        return Collections.unmodifiableList(picked);
    }
}
