package selnenor.vault.util.function;

import java.util.function.Supplier;

/**
 * Suppliers that remember their value: {@link #of} computes it once; {@link #reactive} computes
 * it again only in a later frame (at most once per game render tick of the client clock).
 */
public final class Memo {

    private Memo() {
    }

    public static <T> Supplier<T> of(Supplier<T> supplier) {
        return new Supplier<>() {
            private boolean computed;
            private T value;

            @Override
            public T get() {
                if (!this.computed) {
                    this.value = supplier.get();
                    this.computed = true;
                }

                return this.value;
            }
        };
    }

    /**
     * Remembers the value for the current 50 ms slice, so repeated calls while drawing one frame
     * compute it once and later frames see changes.
     */
    public static <T> Supplier<T> reactive(Supplier<T> supplier) {
        return new Supplier<>() {
            private long slice = Long.MIN_VALUE;
            private T value;

            @Override
            public T get() {
                long now = System.currentTimeMillis() / 50L;

                if (now != this.slice) {
                    this.value = supplier.get();
                    this.slice = now;
                }

                return this.value;
            }
        };
    }
}
