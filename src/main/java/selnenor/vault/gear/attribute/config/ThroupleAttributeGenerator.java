/*
 * Generates a three-part attribute value by handing each part to its own sub-generator, and holds
 * one config per part. Random rolls, minimum, maximum and roll percentage all work the same way:
 * they split the incoming config list into three per-part lists, ask each sub-generator, and
 * combine the results into a Throuple. The inner Config reads and writes each part's config under
 * property names set by the generator. Its init must copy those names and the sub-generators in
 * before deserializeAdditional or serializeAdditional runs.
 */
package selnenor.vault.gear.attribute.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.Expose;

import selnenor.vault.core.util.WeightedList;
import selnenor.vault.util.Throuple;

import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ThroupleAttributeGenerator<F, S, T, FC, SC, TC>
        extends ConfigurableAttributeGenerator<Throuple<F, S, T>, ThroupleAttributeGenerator<F, S, T, FC, SC, TC>.Config> {

    /**
     * One sub-generator per component; each one only sees its own part of every Config.
     */
    private final ConfigurableAttributeGenerator<F, FC> firstGenerator;
    private final ConfigurableAttributeGenerator<S, SC> secondGenerator;
    private final ConfigurableAttributeGenerator<T, TC> thirdGenerator;

    /**
     * JSON property names for each component's config, used by Config when reading and writing.
     * The three-argument constructor sets them to first, second and third.
     */
    private final String firstKey;
    private final String secondKey;
    private final String thirdKey;

    public ThroupleAttributeGenerator(
            ConfigurableAttributeGenerator<F, FC> firstGenerator,
            ConfigurableAttributeGenerator<S, SC> secondGenerator,
            ConfigurableAttributeGenerator<T, TC> thirdGenerator
    ) {
        this(firstGenerator, secondGenerator, thirdGenerator, "first", "second", "third");
    }

    public ThroupleAttributeGenerator(
            ConfigurableAttributeGenerator<F, FC> firstGenerator,
            ConfigurableAttributeGenerator<S, SC> secondGenerator,
            ConfigurableAttributeGenerator<T, TC> thirdGenerator,
            String firstKey,
            String secondKey,
            String thirdKey
    ) {
        this.firstGenerator = firstGenerator;
        this.secondGenerator = secondGenerator;
        this.thirdGenerator = thirdGenerator;

        this.firstKey = firstKey;
        this.secondKey = secondKey;
        this.thirdKey = thirdKey;
    }

    @Nullable
    @Override
    public Class<Config> getConfigurationObjectClass() {
        // Config is an inner generic class whose class literal cannot carry type arguments, so the
        // raw Class is cast to match the generic return type.
        return (Class<Config>) (Class) Config.class;
    }

    @Override
    public Throuple<F, S, T> generateRandomValue(Config object, Random random) {
        // The three parts draw from the same Random in a fixed order. Reordering these calls
        // changes what a seeded Random gives each part.
        F first = this.firstGenerator.generateRandomValue(object.first, random);
        S second = this.secondGenerator.generateRandomValue(object.second, random);
        T third = this.thirdGenerator.generateRandomValue(object.third, random);

        return Throuple.of(first, second, third);
    }

    @Override
    public Optional<Throuple<F, S, T>> getMinimumValue(List<Config> configurations) {
        // Each Config is split into three parallel lists, one per component, in the original
        // order, so index i in every list comes from the same Config.
        List<FC> firstConfigs = configurations.stream().map(cfg -> cfg.first).collect(Collectors.toList());
        List<SC> secondConfigs = configurations.stream().map(cfg -> cfg.second).collect(Collectors.toList());
        List<TC> thirdConfigs = configurations.stream().map(cfg -> cfg.third).collect(Collectors.toList());

        Optional<F> first = this.firstGenerator.getMinimumValue(firstConfigs);
        Optional<S> second = this.secondGenerator.getMinimumValue(secondConfigs);
        Optional<T> third = this.thirdGenerator.getMinimumValue(thirdConfigs);

        // A partial Throuple is never returned: if any component has no minimum, the whole result
        // is empty.
        if (!first.isPresent() || !second.isPresent() || !third.isPresent()) {
            return Optional.empty();
        }

        return Optional.of(Throuple.of(first.get(), second.get(), third.get()));
    }

    @Override
    public Optional<Throuple<F, S, T>> getMaximumValue(List<Config> configurations) {
        List<FC> firstConfigs = configurations.stream().map(cfg -> cfg.first).collect(Collectors.toList());
        List<SC> secondConfigs = configurations.stream().map(cfg -> cfg.second).collect(Collectors.toList());
        List<TC> thirdConfigs = configurations.stream().map(cfg -> cfg.third).collect(Collectors.toList());

        Optional<F> first = this.firstGenerator.getMaximumValue(firstConfigs);
        Optional<S> second = this.secondGenerator.getMaximumValue(secondConfigs);
        Optional<T> third = this.thirdGenerator.getMaximumValue(thirdConfigs);

        // Same rule as for the minimum: one missing component maximum empties the whole result.
        if (!first.isPresent() || !second.isPresent() || !third.isPresent()) {
            return Optional.empty();
        }

        return Optional.of(Throuple.of(first.get(), second.get(), third.get()));
    }

    @Override
    public Optional<Float> getRollPercentage(Throuple<F, S, T> value, List<Config> configurations) {
        List<FC> firstConfigs = configurations.stream().map(cfg -> cfg.first).collect(Collectors.toList());
        List<SC> secondConfigs = configurations.stream().map(cfg -> cfg.second).collect(Collectors.toList());
        List<TC> thirdConfigs = configurations.stream().map(cfg -> cfg.third).collect(Collectors.toList());

        Optional<Float> firstPercent = this.firstGenerator.getRollPercentage(value.getFirst(), firstConfigs);
        Optional<Float> secondPercent = this.secondGenerator.getRollPercentage(value.getSecond(), secondConfigs);
        Optional<Float> thirdPercent = this.thirdGenerator.getRollPercentage(value.getThird(), thirdConfigs);

        if (!firstPercent.isPresent() || !secondPercent.isPresent() || !thirdPercent.isPresent()) {
            return Optional.empty();
        }

        // The combined percentage is the product of the three parts. For example, 0.5, 0.8 and 1.0
        // give 0.4, and any one component at 0 makes the whole roll 0.
        return Optional.of(firstPercent.get() * secondPercent.get() * thirdPercent.get());
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing generator. The exposed
     * fields hold the per-component configs. The transient ones hold the names and sub-generators
     * needed during JSON handling, and Gson does not write them out.
     */
    public class Config implements CustomTierConfig {
        @Expose public FC first;
        @Expose public SC second;
        @Expose public TC third;

        private transient ConfigurableAttributeGenerator<?, FC> firstGenerator;
        private transient ConfigurableAttributeGenerator<?, SC> secondGenerator;
        private transient ConfigurableAttributeGenerator<?, TC> thirdGenerator;
        private transient String firstKey;
        private transient String secondKey;
        private transient String thirdKey;

        @SuppressWarnings("unused")
        public Config() {
            // Leaves all three component configs null until they are filled in, for example by
            // deserializeAdditional.
            this(null, null, null);
        }

        public Config(FC firstConfig, SC secondConfig, TC thirdConfig) {
            this.first = firstConfig;
            this.second = secondConfig;
            this.third = thirdConfig;
        }

        /**
         * Must run before deserializeAdditional or serializeAdditional, since both read the names
         * and sub-generators copied here, and those fields stay null until then. The casts are
         * unchecked and assume the given generator uses the same config types.
         */
        public void init(ThroupleAttributeGenerator<?,?,?,?,?,?> generator) {
            this.firstGenerator = (ConfigurableAttributeGenerator<?, FC>) generator.firstGenerator;
            this.secondGenerator = (ConfigurableAttributeGenerator<?, SC>) generator.secondGenerator;
            this.thirdGenerator = (ConfigurableAttributeGenerator<?, TC>) generator.thirdGenerator;

            this.firstKey = generator.firstKey;
            this.secondKey = generator.secondKey;
            this.thirdKey = generator.thirdKey;
        }

        @Override
        public void deserializeAdditional(JsonObject configObject, JsonDeserializationContext ctx) {
            // A missing key leaves first unchanged. A sub-generator whose config class is null
            // skips this part entirely.
            if (configObject.has(firstKey)) {
                Class<FC> firstClass = firstGenerator.getConfigurationObjectClass();
                if (firstClass != null) {
                    JsonElement element = configObject.get(firstKey);
                    try {
                        // Normal path: parse the element as the sub-generator's own config type.
                        this.first = ctx.deserialize(element, firstClass);
                    } catch (JsonParseException e) {
                        // Fallback for a weighted-list part written as a bare JSON array instead
                        // of an object with a strings field. The array is read as a WeightedList
                        // and wrapped in a new Config. Any other parse failure is rethrown
                        // unchanged.
                        if (firstClass == WeightedListAttributeGenerator.Config.class && element.isJsonArray()) {
                            WeightedList<?> list = ctx.deserialize(element, WeightedList.class);
                            this.first = (FC) new WeightedListAttributeGenerator.Config<>(list);
                        } else {
                            throw e;
                        }
                    }
                }
            }
            // Same steps as for the first part, using the second name and sub-generator.
            if (configObject.has(secondKey)) {
                Class<SC> secondClass = secondGenerator.getConfigurationObjectClass();
                if (secondClass != null) {
                    JsonElement element = configObject.get(secondKey);
                    try {
                        this.second = ctx.deserialize(element, secondClass);
                    } catch (JsonParseException e) {
                        if (secondClass == WeightedListAttributeGenerator.Config.class && element.isJsonArray()) {
                            WeightedList<?> list = ctx.deserialize(element, WeightedList.class);
                            this.second = (SC) new WeightedListAttributeGenerator.Config<>(list);
                        } else {
                            throw e;
                        }
                    }
                }
            }
            // Same steps again for the third part, with its own name and sub-generator.
            if (configObject.has(thirdKey)) {
                Class<TC> thirdClass = thirdGenerator.getConfigurationObjectClass();
                if (thirdClass != null) {
                    JsonElement element = configObject.get(thirdKey);
                    try {
                        this.third = ctx.deserialize(element, thirdClass);
                    } catch (JsonParseException e) {
                        if (thirdClass == WeightedListAttributeGenerator.Config.class && element.isJsonArray()) {
                            WeightedList<?> list = ctx.deserialize(element, WeightedList.class);
                            this.third = (TC) new WeightedListAttributeGenerator.Config<>(list);
                        } else {
                            throw e;
                        }
                    }
                }
            }
        }

        @Override
        public void serializeAdditional(JsonObject configObject, JsonSerializationContext ctx) {
            // The exposed fields appear under their Java names first, second and third. Those
            // entries are removed, then each value is added back under its configured name.
            // Because removal comes first, a configured name equal to a default name still ends up
            // holding the value.
            configObject.remove("first");
            configObject.remove("second");
            configObject.remove("third");
            configObject.add(firstKey, ctx.serialize(this.first));
            configObject.add(secondKey, ctx.serialize(this.second));
            configObject.add(thirdKey, ctx.serialize(this.third));
        }
    }
}
