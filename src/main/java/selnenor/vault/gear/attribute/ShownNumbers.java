/*
 * Describes how rolled numbers are changed before they are shown, as an immutable chain where
 * every builder call returns a new instance and leaves the receiver untouched. Map transforms are
 * stacked in call order and run by show. Fixed numbers and the stronger-when-lower flag travel
 * alongside unchanged, for callers to read separately.
 */
package selnenor.vault.gear.attribute;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import java.util.function.UnaryOperator;

public final class ShownNumbers {

    /**
     * Identity transform with no fixed numbers; all chains typically start here.
     */
    public static final ShownNumbers AS_ROLLED = new ShownNumbers(UnaryOperator.identity(), Map.of(), false);

    private final UnaryOperator<Map<String, Double>> transform;
    private final Map<String, Number> fixedNumbers;
    private final boolean strongerWhenLower;

    private ShownNumbers(UnaryOperator<Map<String, Double>> transform, Map<String, Number> fixedNumbers,
            boolean strongerWhenLower) {
        this.transform = transform;
        this.fixedNumbers = fixedNumbers;
        this.strongerWhenLower = strongerWhenLower;
    }

    public static ShownNumbers asRolled() {
        return AS_ROLLED;
    }

    public ShownNumbers scaled(String key, double factor) {
        return mapped(key, value -> value * factor);
    }

    public ShownNumbers magnitude(String key) {
        return mapped(key, Math::abs);
    }

    /**
     * Wraps the previous transform, so steps run in call order: scaled("value",
     * 100).magnitude("value") turns {value=-0.25} into -25, then 25. A key not present is left
     * absent. The copy keeps the caller's map unmodified, since the identity step returns its
     * input.
     */
    public ShownNumbers mapped(String key, DoubleUnaryOperator operator) {
        UnaryOperator<Map<String, Double>> previous = this.transform;
        return new ShownNumbers(rolled -> {
            Map<String, Double> shown = new LinkedHashMap<>(previous.apply(rolled));
            shown.computeIfPresent(key, (name, value) -> operator.applyAsDouble(value));
            return shown;
        }, this.fixedNumbers, this.strongerWhenLower);
    }

    /**
     * A repeated key replaces the earlier value. Map.copyOf makes the stored map unmodifiable and
     * rejects null keys or values.
     */
    public ShownNumbers fixed(String key, Number value) {
        Map<String, Number> fixed = new LinkedHashMap<>(this.fixedNumbers);
        fixed.put(key, value);
        return new ShownNumbers(this.transform, Map.copyOf(fixed), this.strongerWhenLower);
    }

    public ShownNumbers strongerWhenLower() {
        return new ShownNumbers(this.transform, this.fixedNumbers, true);
    }

    public boolean isStrongerWhenLower() {
        return this.strongerWhenLower;
    }

    /**
     * For AS_ROLLED this returns the same map that was passed in, not a copy.
     */
    public Map<String, Double> show(Map<String, Double> rolled) {
        return this.transform.apply(rolled);
    }

    public Map<String, Number> fixedNumbers() {
        return this.fixedNumbers;
    }
}
