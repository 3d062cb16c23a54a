/*
 * Produces attribute values by drawing from a weighted list held in each Config. Rolls use the
 * caller's Random. Minimum and maximum just take a draw from the first list that yields an entry.
 */
package selnenor.vault.gear.attribute.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.util.WeightedList;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

public class WeightedListAttributeGenerator<T> extends ConfigurableAttributeGenerator<T, WeightedListAttributeGenerator.Config<T>> {

    @Nullable
    @Override
    public Class<Config<T>> getConfigurationObjectClass() {
        return (Class<Config<T>>) (Class) Config.class;
    }

    @Override
    public T generateRandomValue(Config<T> object, Random random) {
        // An empty list has nothing to draw, so the roll throws IllegalStateException instead of
        // returning null.
        return object.strings.getRandom(random).orElseThrow(() -> new IllegalStateException("No string available in the weighted list"));
    }

    @Override
    public Optional<T> getMinimumValue(List<Config<T>> configurations) {
        // Returns an entry drawn from the first configuration whose list yields one, skipping
        // lists that come back empty. The result is empty when no list yields an entry.
        return configurations.stream()
                .map(range -> range.strings.getRandom())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst();
    }

    @Override
    public Optional<T> getMaximumValue(List<Config<T>> configurations) {
        // Same procedure as getMinimumValue, so this result is likewise a random draw.
        return configurations.stream()
                .map(range -> range.strings.getRandom())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst();
    }

    /**
     * Static, unlike the three-part Config, so its class can be named directly. Its one exposed
     * field holds the weighted entries.
     */
    public static class Config<T> {
        @Expose public WeightedList<T> strings;

        public Config(WeightedList<T> strings) {
            this.strings = strings;
        }
    }
}
