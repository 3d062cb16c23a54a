/*
 * Turns a rolled gear attribute value into an ordered map of named doubles, so that values of
 * different shapes can be read by key. A value that implements this interface supplies its own
 * names. A plain number becomes "value", a pair uses its generator's key names, and a throuple
 * becomes valueA, valueB and valueC. Null or any other type yields an empty map.
 */
package selnenor.vault.gear.attribute;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.gear.attribute.config.PairAttributeGenerator;
import selnenor.vault.util.Throuple;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public interface RollValues {

    Map<String, Number> rollValues();

    static Map<String, Double> namedNumbers(VaultGearAttribute<?> attribute, @Nullable Object value) {
        Map<String, Double> numbers = new LinkedHashMap<>();

        if (value instanceof RollValues rolled) {
            rolled.rollValues().forEach((key, rolledNumber) -> numbers.put(key, rolledNumber.doubleValue()));
        } else if (value instanceof Number number) {
            numbers.put("value", number.doubleValue());
        } else if (value instanceof Pair<?, ?> pair) {
            // The generator is checked again for each key, so a pair from another generator falls
            // back to valueA and valueB.
            boolean namedPair = attribute.getGenerator() instanceof PairAttributeGenerator;
            String firstKey = namedPair ? ((PairAttributeGenerator) attribute.getGenerator()).getFirstKey() : "valueA";
            String secondKey = namedPair ? ((PairAttributeGenerator) attribute.getGenerator()).getSecondKey() : "valueB";

            putNumber(numbers, firstKey, pair.getFirst());
            putNumber(numbers, secondKey, pair.getSecond());
        } else if (value instanceof Throuple<?, ?, ?> throuple) {
            putNumber(numbers, "valueA", throuple.getFirst());
            putNumber(numbers, "valueB", throuple.getSecond());
            putNumber(numbers, "valueC", throuple.getThird());
        }

        return numbers;
    }

    /**
     * A non-numeric or null part is skipped, not stored, so a pair with one numeric side yields a
     * single entry.
     */
    private static void putNumber(Map<String, Double> numbers, String key, @Nullable Object value) {
        if (value instanceof Number number) {
            numbers.put(key, number.doubleValue());
        }
    }
}
