/*
 * Produces a random value that is a pair of two independently generated attributes, giving each
 * half to its own ConfigurableAttributeGenerator. A Config holds one sub-config per half. Rolling,
 * minimum, maximum, roll percentage and display text each split that config into first and second,
 * ask the matching generator, and rejoin the answers, giving empty when either half has none. When
 * the JSON key names differ from first and second, Config2 is used instead. It must receive the
 * generator through init, and then it reads and writes each half under the custom keys.
 */
package selnenor.vault.gear.attribute.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.Expose;
import com.mojang.datafixers.util.Pair;

import selnenor.vault.core.util.WeightedList;
import selnenor.vault.gear.reader.PairModifierReader;
import selnenor.vault.gear.reader.VaultGearModifierReader;

import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;

/**
 *
 * @param <F> The type of pair as first key.
 * @param <S> The type of pair as second key.
 * @param <FC> The configuration object type of pair as first key.
 * @param <SC> The configuration object type of pair as second key.
 */
public class PairAttributeGenerator<F, S, FC, SC> extends ConfigurableAttributeGenerator<Pair<F, S>, PairAttributeGenerator.Config<FC, SC>> {
    /**
     * Sub-generators for each half; every operation here passes the matching half of a config to
     * one of these.
     */
    private final ConfigurableAttributeGenerator<F, FC> firstGenerator;
    private final ConfigurableAttributeGenerator<S, SC> secondGenerator;
    /**
     * JSON key names for each half, also shown in the error message for a config with a null half.
     */
    private final String firstKey;
    private final String secondKey;
    private final boolean customKeys;

    public PairAttributeGenerator(ConfigurableAttributeGenerator<F, FC> firstGenerator, ConfigurableAttributeGenerator<S, SC> secondGenerator) {
        this(firstGenerator, secondGenerator, "first", "second");
    }

    public PairAttributeGenerator(ConfigurableAttributeGenerator<F, FC> firstGenerator, ConfigurableAttributeGenerator<S, SC> secondGenerator, String firstKey, String secondKey) {
        this.firstGenerator = firstGenerator;
        this.secondGenerator = secondGenerator;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
        // True when either key differs from the defaults; for example keys first and damage give
        // true, so Config2 is reported as the config class.
        this.customKeys = !"first".equals(firstKey) || !"second".equals(secondKey);
    }

    public String getFirstKey() {
        return firstKey;
    }

    public String getSecondKey() {
        return secondKey;
    }

    @Nullable
    @Override
    public Class<Config<FC, SC>> getConfigurationObjectClass() {
        // Class literals cannot carry type arguments, so the raw class is cast through Class.
        // Config2 is chosen only for custom keys, since only it renames the JSON fields.
        if(this.customKeys)
            return (Class<Config<FC, SC>>) (Class) Config2.class;
        return (Class<Config<FC, SC>>) (Class) Config.class;
    }

    @Override
    public Pair<F, S> generateRandomValue(Config<FC, SC> object, Random random) {
        if (object == null) {
            throw new IllegalArgumentException("Configuration object cannot be null");
        }

        // Both halves are required because each is passed straight to its sub-generator.
        if(object.first == null || object.second == null)
            throw new IllegalArgumentException("Configuration object must have non-null first and second values (" + this.firstKey + ", " + this.secondKey + ")");

        // The first half is rolled before the second from the same Random, so swapping these lines
        // changes which numbers each half receives for a given seed.
        F first = this.firstGenerator.generateRandomValue(object.first, random);
        S second = this.secondGenerator.generateRandomValue(object.second, random);
        return Pair.of(first, second);
    }

    @Override
    @SuppressWarnings("RedundantTypeArguments")
    public @Nullable MutableComponent getConfigRangeDisplay(VaultGearModifierReader<Pair<F, S>> reader, Config<FC, SC> min, Config<FC, SC> max) {
        // Only a PairModifierReader can render a pair range; any other reader yields null, as does
        // a half with no minimum or maximum.
        if (!(reader instanceof PairModifierReader<F, S> pairReader)) {
            return null;
        }
        return lowestAndHighest(min, max)
                .<MutableComponent>map(lowestAndHighest -> pairReader.getRangeDisplay(lowestAndHighest.getFirst(), lowestAndHighest.getSecond()))
                .orElse(null);
    }

    @Override
    @SuppressWarnings("RedundantTypeArguments")
    public @Nullable MutableComponent getConfigDisplay(VaultGearModifierReader<Pair<F, S>> reader, Config<FC, SC> object) {
        if (!(reader instanceof PairModifierReader<F, S> pairReader)) {
            return null;
        }

        // Passing the same config as both bounds gives the range that single config allows, for
        // use in the sentence.
        return lowestAndHighest(object, object)
                .<MutableComponent>map(lowestAndHighest -> pairReader.getSentenceWithRanges(lowestAndHighest.getFirst(), lowestAndHighest.getSecond()))
                .orElse(null);
    }

    /**
     * Takes each half's minimum from min and each half's maximum from max, then pairs the two lows
     * and the two highs; any missing bound makes the whole result empty.
     */
    private Optional<Pair<Pair<F, S>, Pair<F, S>>> lowestAndHighest(Config<FC, SC> min, Config<FC, SC> max) {
        Optional<F> firstLowest = this.firstGenerator.getMinimumValue(List.of(min.first));
        Optional<F> firstHighest = this.firstGenerator.getMaximumValue(List.of(max.first));
        Optional<S> secondLowest  = this.secondGenerator.getMinimumValue(List.of(min.second));
        Optional<S> secondHighest = this.secondGenerator.getMaximumValue(List.of(max.second));

        if (firstLowest.isEmpty() || firstHighest.isEmpty() || secondLowest.isEmpty() || secondHighest.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(
                Pair.of(Pair.of(firstLowest.get(), secondLowest.get()), Pair.of(firstHighest.get(), secondHighest.get()))
        );
    }

    @Override
    public Optional<Pair<F, S>> getMinimumValue(List<PairAttributeGenerator.Config<FC, SC>> configurations) {
        // Each half is minimised over its own list separately, so the result pairs the first
        // generator's answer with the second's and need not match any single configuration.
        List<FC> firstConfigs = configurations.stream().map(cfg -> cfg.first).collect(Collectors.toList());
        List<SC> secondConfigs = configurations.stream().map(cfg -> cfg.second).collect(Collectors.toList());

        Optional<F> first = this.firstGenerator.getMinimumValue(firstConfigs);
        Optional<S> second = this.secondGenerator.getMinimumValue(secondConfigs);
        if (first.isPresent() && second.isPresent()) {
            return Optional.of(Pair.of(first.get(), second.get()));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Pair<F, S>> getMaximumValue(List<PairAttributeGenerator.Config<FC, SC>> configurations) {
        // Same split as getMinimumValue, using each generator's maximum instead.
        List<FC> firstConfigs = configurations.stream().map(cfg -> cfg.first).collect(Collectors.toList());
        List<SC> secondConfigs = configurations.stream().map(cfg -> cfg.second).collect(Collectors.toList());

        Optional<F> first = this.firstGenerator.getMaximumValue(firstConfigs);
        Optional<S> second = this.secondGenerator.getMaximumValue(secondConfigs);
        if (first.isPresent() && second.isPresent()) {
            return Optional.of(Pair.of(first.get(), second.get()));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Float> getRollPercentage(Pair<F, S> value, List<PairAttributeGenerator.Config<FC, SC>> configurations) {
        List<FC> firstConfigs = configurations.stream().map(cfg -> cfg.first).collect(Collectors.toList());
        List<SC> secondConfigs = configurations.stream().map(cfg -> cfg.second).collect(Collectors.toList());

        Optional<Float> firstPercent = this.firstGenerator.getRollPercentage(value.getFirst(), firstConfigs);
        Optional<Float> secondPercent = this.secondGenerator.getRollPercentage(value.getSecond(), secondConfigs);

        // The two percentages are multiplied, so halves at 0.5 and 0.8 give 0.4; the result is
        // empty if either half reports none.
        if(firstPercent.isPresent() && secondPercent.isPresent())
            return Optional.of(firstPercent.get() * secondPercent.get());

        return Optional.empty();
    }

    /**
     * Default shape, with the halves stored under the Expose fields first and second.
     */
    public static class Config<FC, SC> {
        @Expose public FC first;
        @Expose public SC second;

        public Config(FC first, SC second) {
            this.first = first;
            this.second = second;
        }
    }

    public static class Config2<FC, SC> extends Config<FC, SC> implements ConfigurableAttributeGenerator.CustomTierConfig {
        /**
         * Transient, so Gson's default field handling skips these; init fills them instead of the
         * JSON.
         */
        private transient ConfigurableAttributeGenerator<?, FC> firstGenerator;
        private transient ConfigurableAttributeGenerator<?, SC> secondGenerator;

        private transient String firstKey;
        private transient String secondKey;

        /**
         * Leaves keys and generators null until init supplies them.
         */
        public Config2() {
            this(null, null);
        }

        public Config2(FC first, SC second) {
            super(first, second);
        }

        /**
         * Sets only the keys; the sub-generators still have to come from init.
         */
        public Config2(FC first, SC second, String firstName, String secondName) {
            super(first, second);
            this.firstKey = firstName;
            this.secondKey = secondName;
        }

        /**
         * Must run before deserializeAdditional or serializeAdditional, which need the keys and
         * sub-generators copied here. The casts are unchecked.
         */
        public void init(PairAttributeGenerator<?, ?, ?, ?> generator) {
            //noinspection unchecked
            this.firstGenerator = (ConfigurableAttributeGenerator<?, FC>) generator.firstGenerator;
            //noinspection unchecked
            this.secondGenerator = (ConfigurableAttributeGenerator<?, SC>) generator.secondGenerator;
            this.firstKey = generator.firstKey;
            this.secondKey = generator.secondKey;
        }

        @Override
        public void deserializeAdditional(JsonObject configObject, JsonDeserializationContext ctx) {
            // A missing key, or a sub-generator that reports no config class, leaves first as it
            // was.
            if (configObject.has(this.firstKey)) {
                @Nullable
                Class<FC> firstClass = this.firstGenerator.getConfigurationObjectClass();
                if (firstClass != null) {
                    JsonElement element = configObject.get(this.firstKey);
                    try {
                        this.first = ctx.deserialize(element, firstClass);
                    } catch (JsonParseException e) {
                        // Accepts a bare JSON array as shorthand for a weighted list config by
                        // parsing it as a WeightedList and wrapping it; any other parse failure is
                        // rethrown.
                        if (firstClass == WeightedListAttributeGenerator.Config.class && element.isJsonArray()) {
                            WeightedList<?> list = ctx.deserialize(element, WeightedList.class);
                            //noinspection unchecked,rawtypes
                            this.first = (FC) new WeightedListAttributeGenerator.Config(list);
                        } else {
                            throw e;
                        }
                    }
                }
            }
            // Mirrors the handling of the first half, for the second key.
            if (configObject.has(this.secondKey)) {
                @Nullable
                Class<SC> secondClass = this.secondGenerator.getConfigurationObjectClass();
                if (secondClass != null) {
                    JsonElement element = configObject.get(this.secondKey);
                    try {
                        this.second = ctx.deserialize(element, secondClass);
                    } catch (JsonParseException e) {
                        if (secondClass == WeightedListAttributeGenerator.Config.class && element.isJsonArray()) {
                            WeightedList<?> list = ctx.deserialize(element, WeightedList.class);
                            //noinspection unchecked,rawtypes
                            this.second = (SC) new WeightedListAttributeGenerator.Config(list);
                        } else {
                            throw e;
                        }
                    }
                }
            }
        }

        @Override
        public void serializeAdditional(JsonObject configObject, JsonSerializationContext ctx) {
            // remove standard first / second tags
            configObject.remove("first");
            configObject.remove("second");

            // After the default names are dropped, each half is written under its configured key,
            // so the output holds only those names.
            configObject.add(this.firstKey, ctx.serialize(this.first));
            configObject.add(this.secondKey, ctx.serialize(this.second));
        }
    }
}
