package selnenor.vault.gear.attribute.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import selnenor.vault.gear.reader.VaultGearModifierReader;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;

/**
 * Rolls a value of type T from a config object of type C read from the gear tier configs, and
 * describes the ranges such configs allow.
 */
public abstract class ConfigurableAttributeGenerator<T, C> {
    /**
     * The class the config object is read into; null when the attribute takes no config.
     */
    @Nullable
    public abstract Class<C> getConfigurationObjectClass();

    public abstract T generateRandomValue(C object, Random random);

    @Nullable
    public MutableComponent getConfigRangeDisplay(VaultGearModifierReader<T> reader, C min, C max) {
        Optional<T> lowest = this.getMinimumValue(List.of(min));
        Optional<T> highest = this.getMaximumValue(List.of(max));
        if (lowest.isEmpty() || highest.isEmpty()) {
            return null;
        }
        MutableComponent low = reader.getValueDisplay(lowest.get());
        MutableComponent high = reader.getValueDisplay(highest.get());
        if (low == null || high == null) {
            return null;
        }
        if (low.getString().equals(high.getString())) {
            return low;
        }
        return low.m_130946_("-").m_7220_(high);
    }

    @Nullable
    public MutableComponent getConfigRangeDisplay(VaultGearModifierReader<T> reader, C object) {
        return this.getConfigRangeDisplay(reader, object, object);
    }

    @Nullable
    public MutableComponent getConfigDisplay(VaultGearModifierReader<T> reader, C object) {
        MutableComponent range = this.getConfigRangeDisplay(reader, object);
        return range == null ? null : reader.formatConfigDisplay(net.minecraftforge.fml.LogicalSide.CLIENT, range);
    }

    public Optional<T> getMinimumValue(List<C> configurations) {
        return Optional.empty();
    }

    public Optional<T> getMaximumValue(List<C> configurations) {
        return Optional.empty();
    }

    /**
     * How far value lies between the lowest and highest roll of the configs, 0 to 1; empty when
     * the attribute has no ordered range.
     */
    public Optional<Float> getRollPercentage(T value, List<C> configurations) {
        return Optional.empty();
    }

    /**
     * A config whose JSON form carries more than its plain fields.
     */
    public interface CustomTierConfig {
        void deserializeAdditional(JsonObject configObject, JsonDeserializationContext ctx);

        void serializeAdditional(JsonObject configObject, JsonSerializationContext ctx);
    }
}
