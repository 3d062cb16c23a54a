/*
 * Lets an object hold, and replace, the versioned key that identifies it.
 */
package selnenor.vault.core.data.key;

public interface IKeyed<T> {
    VersionedKey<?, T, ?> getKey();
    void setKey(VersionedKey<?, T, ?> key);
}
