// Stand-in for Forge 1.18.2: net.minecraftforge.common.util.NonNullLazy (computes once, on first get).
package net.minecraftforge.common.util;

import java.util.Objects;

public interface NonNullLazy<T> extends NonNullSupplier<T> {
    static <T> NonNullLazy<T> of(NonNullSupplier<T> supplier) {
        return new NonNullLazy<T>() {
            private NonNullSupplier<T> source = supplier;
            private T value;

            @Override
            public synchronized T get() {
                if (this.source != null) {
                    this.value = Objects.requireNonNull(this.source.get(), "NonNullLazy supplier returned null");
                    this.source = null;
                }
                return this.value;
            }
        };
    }

    /**
     * Reuses the synchronized `of` here; in Forge only the lazy from `concurrentOf` guards against
     * threads.
     */
    static <T> NonNullLazy<T> concurrentOf(NonNullSupplier<T> supplier) {
        return of(supplier);
    }
}
