/*
 * Supplies the KeyIndexResolver for a given registry, so serialization code can write and read
 * keys as positions in that resolver's id list.
 */
package selnenor.vault.core.data.sync.context;

import selnenor.vault.core.IVersion;
import selnenor.vault.core.data.key.registry.KeyIndexResolver;
import selnenor.vault.core.data.key.registry.KeyRegistry;

public interface RegistryIndexContext<V extends Enum<V> & IVersion<V>> {
    <K extends KeyRegistry<?, ?, V>> KeyIndexResolver<V> getResolver(K registry);
}
