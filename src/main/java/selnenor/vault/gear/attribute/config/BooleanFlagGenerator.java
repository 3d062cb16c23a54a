/*
 * Rolls a boolean per BooleanFlag config and gives the extremes a list of flags can reach. The
 * minimum is true only when every flag is set with chance 1 or more, and the maximum is true when
 * any flag is set with a chance above 0. Both give empty for an empty list.
 */
package selnenor.vault.gear.attribute.config;

import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Optional;
import java.util.Random;

/**
 * A flag that is set with the configured chance (1 when no chance is given).
 */
public class BooleanFlagGenerator extends ConfigurableAttributeGenerator<Boolean, BooleanFlagGenerator.BooleanFlag> {
    @Override
    public Class<BooleanFlag> getConfigurationObjectClass() {
        return BooleanFlag.class;
    }

    @Override
    public Boolean generateRandomValue(BooleanFlag object, Random random) {
        // nextFloat is below 1, so a chance of 1 always sets the flag and a chance of 0 never
        // does.
        return object.isSet() && random.nextFloat() < object.getChance();
    }

    @Override
    public Optional<Boolean> getMinimumValue(List<BooleanFlag> configurations) {
        return configurations.stream().map(flag -> flag.isSet() && flag.getChance() >= 1.0F).reduce(Boolean::logicalAnd);
    }

    @Override
    public Optional<Boolean> getMaximumValue(List<BooleanFlag> configurations) {
        return configurations.stream().map(flag -> flag.isSet() && flag.getChance() > 0.0F).reduce(Boolean::logicalOr);
    }

    public static class BooleanFlag {
        @Expose
        private final boolean set;
        @Expose
        private final Float chance;

        /**
         * This constructor leaves chance null, so such a flag is certain whenever it is set.
         */
        public BooleanFlag(boolean set) {
            this.set = set;
            this.chance = null;
        }

        public boolean isSet() {
            return this.set;
        }

        public float getChance() {
            return this.chance == null ? 1.0F : this.chance;
        }
    }
}
