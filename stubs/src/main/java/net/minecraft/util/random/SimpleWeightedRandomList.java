// Stand-in for Minecraft 1.18.2: net.minecraft.util.random.SimpleWeightedRandomList (only what the mod uses).
package net.minecraft.util.random;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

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

    /** wrappedCodecAllowingEmpty: a list of {weight, data} entries */
    public static <E> com.mojang.serialization.Codec<SimpleWeightedRandomList<E>> m_146264_(com.mojang.serialization.Codec<E> dataCodec) {
        return new com.mojang.serialization.Codec<>() {
            @Override
            public <T> com.mojang.serialization.DataResult<T> encode(SimpleWeightedRandomList<E> input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
                List<T> entries = new ArrayList<>();
                for (int i = 0; i < input.values.size(); i++) {
                    Optional<T> data = dataCodec.encodeStart(ops, input.values.get(i)).result();
                    if (data.isEmpty()) {
                        return com.mojang.serialization.DataResult.error("Could not encode entry " + i);
                    }
                    java.util.Map<String, T> entry = new java.util.LinkedHashMap<>();
                    entry.put("weight", ops.createInt(input.weights.get(i)));
                    entry.put("data", data.get());
                    entries.add(ops.createMap(entry));
                }
                return com.mojang.serialization.DataResult.success(ops.createList(entries));
            }

            @Override
            public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<SimpleWeightedRandomList<E>, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(list -> {
                    Builder<E> builder = new Builder<>();
                    for (T element : list) {
                        Optional<java.util.Map<String, T>> entry = ops.getMap(element).result();
                        if (entry.isEmpty() || !entry.get().containsKey("data")) {
                            return com.mojang.serialization.DataResult.error("Weighted entry without data");
                        }
                        Optional<E> data = dataCodec.parse(ops, entry.get().get("data")).result();
                        if (data.isEmpty()) {
                            return com.mojang.serialization.DataResult.error("Could not decode weighted entry");
                        }
                        T weight = entry.get().get("weight");
                        // A missing or non-numeric weight becomes 1 here, while Minecraft's codec
                        // requires a "weight" field and fails to decode an entry that lacks one.
                        builder.m_146271_(data.get(), weight == null ? 1 : ops.getNumberValue(weight).result().orElse(1).intValue());
                    }
                    return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(builder.m_146270_(), input));
                });
            }
        };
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
