/*
 * Relates two values of one attribute. compare delegates to getComparator, merge combines the two
 * values and difference measures the change between them, each wrapped in Optional so a kind can
 * report that no result exists. The float and int factories always return a present Optional, and
 * their merge is a plain sum.
 */
package selnenor.vault.gear.comparator;

import java.util.Comparator;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Orders values of one gear attribute and tells how two values combine (merge) or differ
 * (difference); empty where they don't.
 */
public abstract class VaultGearAttributeComparator<T> {
    public abstract Optional<T> merge(T thisValue, T thatValue);

    public abstract Optional<T> difference(T thisValue, T thatValue);

    @Nonnull
    public abstract Comparator<T> getComparator();

    public int compare(T thisValue, T thatValue) {
        return this.getComparator().compare(thisValue, thatValue);
    }

    public static VaultGearAttributeComparator<Float> floatComparator() {
        return new VaultGearAttributeComparator<>() {
            @Override
            public Optional<Float> merge(Float thisValue, Float thatValue) {
                return Optional.of(thisValue + thatValue);
            }

            @Override
            public Optional<Float> difference(Float thisValue, Float thatValue) {
                // Subtracts the first argument from the second, so difference(3.0, 5.5) is 2.5,
                // the step from thisValue to thatValue.
                return Optional.of(thatValue - thisValue);
            }

            @Nonnull
            @Override
            public Comparator<Float> getComparator() {
                return Float::compare;
            }
        };
    }

    public static VaultGearAttributeComparator<Integer> intComparator() {
        return new VaultGearAttributeComparator<>() {
            @Override
            public Optional<Integer> merge(Integer thisValue, Integer thatValue) {
                // Unboxing throws NullPointerException on a null argument, and an int sum past
                // Integer.MAX_VALUE wraps to a negative number.
                return Optional.of(thisValue + thatValue);
            }

            @Override
            public Optional<Integer> difference(Integer thisValue, Integer thatValue) {
                return Optional.of(thatValue - thisValue);
            }

            @Nonnull
            @Override
            public Comparator<Integer> getComparator() {
                return Integer::compare;
            }
        };
    }
}
