/*
 * An immutable generic triple; of infers the type arguments, and the getters return the same
 * values as the record's accessors.
 */
package selnenor.vault.util;

/**
 * Three values kept together.
 */
public record Throuple<A, B, C>(A first, B second, C third) {

    public static <A, B, C> Throuple<A, B, C> of(A first, B second, C third) {
        return new Throuple<>(first, second, third);
    }

    public A getFirst() {
        return this.first;
    }

    public B getSecond() {
        return this.second;
    }

    public C getThird() {
        return this.third;
    }
}
