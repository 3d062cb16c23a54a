/*
 * Sums gear roll values as doubles and converts a computed double back to the number type of a
 * sample roll, so attribute readers receive the type they expect.
 */
package selnenor.vault.client.gui.tooltip.gear;

import java.util.List;
import java.util.OptionalDouble;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Small numeric helpers shared wherever two gear pieces' values get set against each other. */
@OnlyIn(Dist.CLIENT)
final class GearNumbers {

    private GearNumbers() {
    }

    /** The sum of these values, or empty when one of them can't be added (not a number). */
    static OptionalDouble total(List<Object> values) {
        // An empty list sums to 0 rather than giving an empty result.
        double sum = 0;
        for (Object value : values) {
            if (value instanceof Number number) {
                sum += number.doubleValue();
            } else {
                return OptionalDouble.empty();
            }
        }

        return OptionalDouble.of(sum);
    }

    /** {@code value} as the same number type {@code sample} is, so a reader can format it as usual. */
    static Object asTypeOf(Object sample, double value) {
        if (sample instanceof Float) {
            return (float) value;
        }

        // Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2. A sample of any
        // other type gets the double unchanged.
        if (sample instanceof Integer) {
            return (int) Math.round(value);
        }

        if (sample instanceof Long) {
            return Math.round(value);
        }

        return value;
    }

}
