package selnenor.vault.core.data.key.registry;

import selnenor.vault.core.IVersion;
import selnenor.vault.core.data.key.VersionedKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Keys by id. For each version the keys that exist in it are ordered by id, and that order gives
 * each key an index, so a key can be written as a small number and read back by any side with the
 * same keys.
 */
public class KeyRegistry<K extends VersionedKey<?, ?, V>, T, V extends Enum<V> & IVersion<V>> {

    private final Map<ResourceLocation, K> keys = new LinkedHashMap<>();
    private final Map<V, List<K>> byVersion = new HashMap<>();

    public synchronized K register(K key) {
        this.keys.put(key.getId(), key);
        this.byVersion.clear();
        return key;
    }

    /**
     * Adds every key of this registry to the other one and returns it, so a subclass's registry
     * starts with its parent's fields.
     */
    public synchronized <R extends KeyRegistry<K, T, V>> R merge(R other) {
        this.keys.values().forEach(other::register);
        return other;
    }

    public synchronized K getKey(ResourceLocation id) {
        return this.keys.get(id);
    }

    public synchronized boolean contains(ResourceLocation id) {
        return this.keys.containsKey(id);
    }

    /**
     * Every key, in registration order.
     */
    public synchronized List<K> getKeys() {
        return new ArrayList<>(this.keys.values());
    }

    /**
     * The keys that exist in the version, ordered by id.
     */
    public synchronized List<K> getKeys(V version) {
        return this.byVersion.computeIfAbsent(version, v -> {
            List<K> list = new ArrayList<>();

            for (K key : this.keys.values()) {
                if (key.supports(v)) {
                    list.add(key);
                }
            }

            list.sort(Comparator.comparing(key -> key.getId().toString()));
            return Collections.unmodifiableList(list);
        });
    }

    public int getSize(V version) {
        return this.getKeys(version).size();
    }

    /**
     * The key at the index in the version's order, or null when out of range.
     */
    public K getKey(int index, V version) {
        List<K> keys = this.getKeys(version);
        return index >= 0 && index < keys.size() ? keys.get(index) : null;
    }

    /**
     * The key's index in the version's order, or -1 when it does not exist in that version.
     */
    public int getIndex(VersionedKey<?, ?, V> key, V version) {
        return this.getKeys(version).indexOf(key);
    }

}
