/*
 * Adds a name, fixed at construction, to a versioned key. Equality and hashing still use only the
 * key's class and id.
 */
package selnenor.vault.core.data.key;

import selnenor.vault.core.IVersion;

import net.minecraft.resources.ResourceLocation;

/**
 * A versioned key with a display name.
 */
public class NamedKey<K extends NamedKey<K, T, V>, T, V extends Enum<V> & IVersion<V>> extends VersionedKey<K, T, V> {

    private final String name;

    public NamedKey(ResourceLocation id, String name) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
