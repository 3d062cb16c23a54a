package selnenor.vault.util.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Random;

import javax.annotation.Nullable;

/**
 * Values with whole-number weights, kept as a list of entries in the order they were added. A
 * value is drawn with a chance proportional to its weight; entries of weight 0 or less are never
 * drawn. In JSON a list is written as [{"value": ..., "weight": n}, ...].
 */
public class WeightedList<T> extends ArrayList<WeightedList.Entry<T>> {

    public WeightedList() {
    }

    /** Adds an entry and returns this list, for chaining. */
    public WeightedList<T> add(T value, int weight) {
        this.add(new Entry<>(value, weight));
        return this;
    }

    /** The sum of the positive weights. */
    public int getTotalWeight() {
        int total = 0;
        for (Entry<T> entry : this) {
            if (entry.weight > 0) {
                total += entry.weight;
            }
        }
        return total;
    }

    /** A value drawn by weight, or null when nothing can be drawn. */
    @Nullable
    public T getRandom(Random random) {
        int total = this.getTotalWeight();
        if (total <= 0) {
            return null;
        }
        int roll = random.nextInt(total);
        for (Entry<T> entry : this) {
            if (entry.weight <= 0) {
                continue;
            }
            roll -= entry.weight;
            if (roll < 0) {
                return entry.value;
            }
        }
        return null;
    }

    public static class Entry<T> {
        @Expose
        public T value;
        @Expose
        public int weight;

        public Entry(T value, int weight) {
            this.value = value;
            this.weight = weight;
        }
    }
}
