/*
 * Specializes KeyRegistry to FieldKey keys with Field values, versioned by the Version enum; it
 * adds no members.
 */
package selnenor.vault.core.data.key.registry;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.Field;
import selnenor.vault.core.data.key.FieldKey;

public class FieldRegistry extends KeyRegistry<FieldKey<?>, Field<?>, Version> {
}
