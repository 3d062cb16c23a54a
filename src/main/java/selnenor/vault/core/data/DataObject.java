/*
 * Binds IDataObject to FieldRegistry keys and Version for self-typed data objects.
 */
package selnenor.vault.core.data;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.registry.FieldRegistry;

public abstract class DataObject<D extends DataObject<D>> extends IDataObject<D, FieldRegistry, Version> {

}
