/*
 * Hands back the config object itself as the value and takes the first config of a list as both
 * the lowest and highest value, giving empty for an empty list.
 */
package selnenor.vault.gear.attribute.config;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

/**
 * For data the gear keeps about itself: the config object is the value, given as it is.
 */
public class IdentityObjectGenerator<T> extends ConfigurableAttributeGenerator<T, T> {
    @Nullable
    private final Class<T> type;

    /**
     * With no class given, getConfigurationObjectClass returns null, which marks an attribute that
     * takes no config.
     */
    public IdentityObjectGenerator() {
        this(null);
    }

    public IdentityObjectGenerator(@Nullable Class<T> type) {
        this.type = type;
    }

    @Nullable
    @Override
    public Class<T> getConfigurationObjectClass() {
        return this.type;
    }

    @Override
    public T generateRandomValue(T object, Random random) {
        return object;
    }

    @Override
    public Optional<T> getMinimumValue(List<T> configurations) {
        return configurations.stream().findFirst();
    }

    @Override
    public Optional<T> getMaximumValue(List<T> configurations) {
        return configurations.stream().findFirst();
    }
}
