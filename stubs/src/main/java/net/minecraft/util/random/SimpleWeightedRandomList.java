// Stand-in for Minecraft 1.18.2: net.minecraft.util.random.SimpleWeightedRandomList (only what the mod uses).
package net.minecraft.util.random;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

public class SimpleWeightedRandomList<E> {
    private final List<E> values;
    private final List<Integer> weights;
    private final int totalWeight;

    SimpleWeightedRandomList(List<E> values, List<Integer> weights) {
        this.values = values;
        this.weights = weights;
        int total = 0;
        for (int w : weights) {
            total += w;
        }
        this.totalWeight = total;
    }

    /** builder */
    public static <E> Builder<E> m_146263_() {
        return new Builder<>();
    }

    public static class Builder<E> {
        private final List<E> values = new ArrayList<>();
        private final List<Integer> weights = new ArrayList<>();

        /** add */
        public Builder<E> m_146271_(E value, int weight) {
            this.values.add(value);
            this.weights.add(weight);
            return this;
        }

        /** build */
        public SimpleWeightedRandomList<E> m_146270_() {
            return new SimpleWeightedRandomList<>(new ArrayList<>(this.values), new ArrayList<>(this.weights));
        }
    }
}
