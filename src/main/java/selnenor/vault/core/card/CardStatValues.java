package selnenor.vault.core.card;

import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Arithmetic on the stat values cards give: numbers of one attribute add up, and a deck factor
 * scales them, each kept in the number type of its attribute (an integer stat stays whole).
 */
public final class CardStatValues {
    private CardStatValues() {
    }

    /**
     * The value as a number: numbers as they are, true as 1, anything else 0.
     */
    public static double numericValue(Object value) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }

        if (value instanceof Boolean bool) {
            return bool ? 1.0D : 0.0D;
        }

        return 0.0D;
    }

    /**
     * The number in the type of the sample; a sample that is no number is kept.
     */
    @SuppressWarnings("unchecked")
    private static <T> T asTypeOf(T sample, double value) {
        if (sample instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (sample instanceof Float) {
            return (T) Float.valueOf((float) value);
        } else if (sample instanceof Double) {
            return (T) Double.valueOf(value);
        } else if (sample instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        }

        return sample;
    }

    public static <T> VaultGearAttributeInstance<?> withNumber(VaultGearAttribute<T> attribute, T sample, double value) {
        return new VaultGearAttributeInstance<>(attribute, asTypeOf(sample, value));
    }

    /**
     * One instance per numeric attribute, with the values added up, in order of first appearance;
     * instances without a number are kept as they are.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<VaultGearAttributeInstance<?>> merge(List<VaultGearAttributeInstance<?>> instances) {
        Map<VaultGearAttribute<?>, VaultGearAttributeInstance<?>> sums = new LinkedHashMap<>();
        List<VaultGearAttributeInstance<?>> result = new ArrayList<>();

        for (VaultGearAttributeInstance<?> instance : instances) {
            if (!(instance.getValue() instanceof Number)) {
                result.add(instance);
                continue;
            }

            VaultGearAttributeInstance<?> sum = sums.get(instance.getAttribute());

            if (sum == null) {
                sums.put(instance.getAttribute(), instance);
            } else {
                double total = numericValue(sum.getValue()) + numericValue(instance.getValue());
                sums.put(instance.getAttribute(), withNumber((VaultGearAttribute) sum.getAttribute(), sum.getValue(), total));
            }
        }

        List<VaultGearAttributeInstance<?>> merged = new ArrayList<>(sums.values());
        merged.addAll(result);
        return merged;
    }

    /**
     * Every numeric value multiplied by the factor.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<VaultGearAttributeInstance<?>> scaleAll(List<VaultGearAttributeInstance<?>> instances, float factor) {
        List<VaultGearAttributeInstance<?>> scaled = new ArrayList<>(instances.size());

        for (VaultGearAttributeInstance<?> instance : instances) {
            scaled.add(instance.getValue() instanceof Number
                    ? withNumber((VaultGearAttribute) instance.getAttribute(), instance.getValue(), numericValue(instance.getValue()) * factor)
                    : instance);
        }

        return scaled;
    }
}
