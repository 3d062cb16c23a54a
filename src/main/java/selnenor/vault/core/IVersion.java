package selnenor.vault.core;

/**
 * A data version that can be ordered against other versions of the same enum.
 */
public interface IVersion<V extends Enum<V> & IVersion<V>> {

    int ordinal();

    default boolean isOlderThan(V other) {
        return this.ordinal() < other.ordinal();
    }

    default boolean isNewerThan(V other) {
        return this.ordinal() > other.ordinal();
    }

    default boolean isAtLeast(V other) {
        return this.ordinal() >= other.ordinal();
    }

    default boolean isNewerOrEqualTo(V other) {
        return this.isAtLeast(other);
    }

    default boolean isAtMost(V other) {
        return this.ordinal() <= other.ordinal();
    }
}
