package selnenor.vault.util.function;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Watches a supplier: {@link #ifChanged} hands over the value only when it differs from the one
 * seen last time (by the given equality), and the first time.
 */
public class ObservableSupplier<T> implements Supplier<T> {

    private final Supplier<T> supplier;
    private final BiPredicate<T, T> equality;
    private boolean seen;
    private T last;

    private ObservableSupplier(Supplier<T> supplier, BiPredicate<T, T> equality) {
        this.supplier = supplier;
        this.equality = equality;
    }

    public static <T> ObservableSupplier<T> of(Supplier<T> supplier, BiPredicate<T, T> equality) {
        return new ObservableSupplier<>(supplier, equality);
    }

    /**
     * A supplier of nothing that never changes.
     */
    public static <T> ObservableSupplier<T> empty() {
        ObservableSupplier<T> empty = new ObservableSupplier<>(() -> null, Objects::equals);
        empty.seen = true;
        return empty;
    }

    @Override
    public T get() {
        return this.supplier.get();
    }

    public boolean hasChanged() {
        T value = this.supplier.get();
        return !this.seen || !this.equality.test(this.last, value);
    }

    public void ifChanged(Consumer<T> action) {
        T value = this.supplier.get();

        if (!this.seen || !this.equality.test(this.last, value)) {
            this.seen = true;
            this.last = value;
            action.accept(value);
        }
    }
}
