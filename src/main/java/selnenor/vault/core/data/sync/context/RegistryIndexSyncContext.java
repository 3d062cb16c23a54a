/*
 * Disk sync context that also carries one KeyIndexResolver per registry. Resolvers are added with
 * chained with() calls and looked up through getResolver.
 */
package selnenor.vault.core.data.sync.context;

import selnenor.vault.core.IVersion;
import selnenor.vault.core.data.key.registry.KeyIndexResolver;
import selnenor.vault.core.data.key.registry.KeyRegistry;

import java.util.IdentityHashMap;
import java.util.Map;

public class RegistryIndexSyncContext<V extends Enum<V> & IVersion<V>> extends DiskSyncContext implements RegistryIndexContext<V> {
    /**
     * Keyed by object identity, so only the exact registry instance passed to with() finds its
     * resolver. A registry that was never added gets null, and a second with() for the same
     * registry replaces the first resolver.
     */
    private final Map<KeyRegistry<?, ?, V>, KeyIndexResolver<V>> resolvers = new IdentityHashMap<>();

    public RegistryIndexSyncContext(V version) {
        super(version);
    }

    public <K extends KeyRegistry<?, ?, V>> RegistryIndexSyncContext<V> with(K registry, KeyIndexResolver<V> resolver) {
        this.resolvers.put(registry, resolver);
        return this;
    }

    @Override
    public <K extends KeyRegistry<?, ?, V>> KeyIndexResolver<V> getResolver(K registry) {
        return this.resolvers.get(registry);
    }
}
