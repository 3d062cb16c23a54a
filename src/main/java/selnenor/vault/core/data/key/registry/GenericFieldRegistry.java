/*
 * Generic KeyRegistry whose keys are GenericFieldKey subtypes, each mapping a version to a Field
 * of T; it adds no members.
 */
package selnenor.vault.core.data.key.registry;

import selnenor.vault.core.IVersion;
import selnenor.vault.core.data.Field;
import selnenor.vault.core.data.key.GenericFieldKey;

public class GenericFieldRegistry<K extends GenericFieldKey<K, T, V>, T, V extends Enum<V> & IVersion<V>> extends KeyRegistry<K, Field<T>, V> {
}
