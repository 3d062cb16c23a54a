/*
 * Folds a run of attribute values of type T into one result of type V: the caller starts from
 * getBaseValue and passes each value to merge with the result so far. The static helper `of` turns
 * a supplier and a two-argument function into an instance, and the other factories build the
 * common folds from it.
 */
package selnenor.vault.gear.attribute.type;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Folds every value of one attribute on a piece of gear into a single result, starting from
 * getBaseValue().
 */
public abstract class VaultGearAttributeTypeMerger<T, V> {
    public abstract V getBaseValue();

    public abstract V merge(V merged, T other);

    public static <T, V> VaultGearAttributeTypeMerger<T, V> of(Supplier<V> base, BiFunction<V, T, V> merge) {
        return new VaultGearAttributeTypeMerger<>() {
            @Override
            public V getBaseValue() {
                return base.get();
            }

            @Override
            public V merge(V merged, T other) {
                return merge.apply(merged, other);
            }
        };
    }

    public static VaultGearAttributeTypeMerger<Float, Float> floatSum() {
        return of(() -> 0.0F, Float::sum);
    }

    public static VaultGearAttributeTypeMerger<Float, Float> floatMax() {
        // With a base of 0, only values above 0 can raise the result, so folding -3 and -5 gives
        // 0.
        return of(() -> 0.0F, Math::max);
    }

    public static VaultGearAttributeTypeMerger<Integer, Integer> intSum() {
        return of(() -> 0, Integer::sum);
    }

    public static VaultGearAttributeTypeMerger<Integer, Integer> intMax() {
        return of(() -> 0, Math::max);
    }

    public static VaultGearAttributeTypeMerger<Boolean, Boolean> anyTrue() {
        return of(() -> false, (merged, other) -> merged || Boolean.TRUE.equals(other));
    }

    public static <T> VaultGearAttributeTypeMerger<T, List<T>> asList() {
        // The supplier builds a new list on every getBaseValue call. merge adds to that same list
        // and returns it.
        return of(ArrayList::new, (list, other) -> {
            list.add(other);
            return list;
        });
    }
}
