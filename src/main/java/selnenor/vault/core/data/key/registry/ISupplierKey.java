package selnenor.vault.core.data.key.registry;

import selnenor.vault.core.data.key.SupplierKey;

/**
 * A member of a polymorphic family that knows the key of its own type, so it can be written as
 * that key and recreated from it.
 */
public interface ISupplierKey<T> {
    SupplierKey<T> getKey();
}
