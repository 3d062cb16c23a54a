package selnenor.vault.util.function;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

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

    /**
     * Computes the value again only when one of the dependencies gives a different value than on
     * the last call (stacks are compared by item, count and tag).
     */
    public static <T> Supplier<T> reactive(Supplier<T> supplier, Supplier<?>... dependencies) {
        return new Supplier<>() {
            private Object[] seen;
            private T value;

            @Override
            public T get() {
                Object[] current = new Object[dependencies.length];
                for (int index = 0; index < dependencies.length; index++) {
                    current[index] = dependencies[index].get();
                }

                if (this.seen == null || !same(this.seen, current)) {
                    this.value = supplier.get();
                    this.seen = current;
                }

                return this.value;
            }
        };
    }

    private static boolean same(Object[] seen, Object[] current) {
        for (int index = 0; index < current.length; index++) {
            Object before = seen[index];
            Object now = current[index];
            boolean equal = before instanceof ItemStack beforeStack && now instanceof ItemStack nowStack
                    ? ItemStack.m_41728_(beforeStack, nowStack)
                    : Objects.equals(before, now);
            if (!equal) {
                return false;
            }
        }
        return true;
    }
}
