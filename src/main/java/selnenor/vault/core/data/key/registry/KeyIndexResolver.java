/*
 * Fixes an ordered list of key ids for one version, so each key can be written as its position in
 * the list and resolved back to a registry key. The list comes from the registry's own indices for
 * that version, from a given id list, or from an NBT list produced by writeNbt. This lets stored
 * data resolve positions against the order in force when it was written. Index lookups go through
 * ids to the registry by id, so each result reflects the registry's current contents.
 */
package selnenor.vault.core.data.key.registry;

import selnenor.vault.core.IVersion;
import selnenor.vault.core.data.key.VersionedKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

public class KeyIndexResolver<V extends Enum<V> & IVersion<V>> {
    private final KeyRegistry<?, ?, V> registry;

    @Getter
    private final V version;

    @Getter
    private final List<ResourceLocation> ids;
    /**
     * Reverse of ids. If an id appears twice, the later position overwrites the earlier one.
     */
    private final Map<ResourceLocation, Integer> indexMap;

    private KeyIndexResolver(KeyRegistry<?, ?, V> registry, V version, List<ResourceLocation> ids) {
        this.registry = registry;
        this.version = version;
        this.ids = List.copyOf(ids);
        this.indexMap = new HashMap<>();

        for (int i = 0; i < this.ids.size(); ++i) {
            this.indexMap.put(this.ids.get(i), i);
        }
    }

    public static <K extends VersionedKey<? extends K, ? extends T, V>, T, V extends Enum<V> & IVersion<V>> KeyIndexResolver<V> of(KeyRegistry<K, T, V> registry, V version) {
        List<ResourceLocation> ids = new ArrayList<>();

        // Registry slots with no key are skipped, so positions here can be lower than registry
        // indices. For example, with size 3 and keys only at 0 and 2, those keys get positions 0
        // and 1.
        int size = registry.getSize(version);
        for (int i = 0; i < size; ++i) {
            VersionedKey<? extends K, ? extends T, V> key = registry.getKey(i, version);
            if (key != null) {
                ids.add(key.getId());
            }
        }

        return new KeyIndexResolver<>(registry, version, ids);
    }

    public static <K extends VersionedKey<? extends K, ? extends T, V>, T, V extends Enum<V> & IVersion<V>> KeyIndexResolver<V> of(KeyRegistry<K, T, V> registry, V version, List<ResourceLocation> ids) {
        return new KeyIndexResolver<>(registry, version, ids);
    }

    public static <K extends VersionedKey<? extends K, ? extends T, V>, T, V extends Enum<V> & IVersion<V>> KeyIndexResolver<V> fromTag(KeyRegistry<K, T, V> registry, V version, ListTag tag) {
        List<ResourceLocation> ids = new ArrayList<>();

        for (int i = 0; i < tag.size(); ++i) {
            ids.add(ResourceLocation.parse(tag.m_128778_(i)));
        }

        return new KeyIndexResolver<>(registry, version, ids);
    }

    public int getSize() {
        return this.ids.size();
    }

    /**
     * Returns -1 for an id that is not in the list.
     */
    public int getIndex(ResourceLocation id) {
        return this.indexMap.getOrDefault(id, -1);
    }

    /**
     * Out-of-range indices yield null instead of throwing; this includes the -1 that getIndex
     * returns for unknown ids.
     */
    public VersionedKey<?, ?, V> getKey(int index) {
        if (index < 0 || index >= this.ids.size()) {
            return null;
        }

        return this.registry.getKey(this.ids.get(index));
    }

    /**
     * Writes the ids in list order as string tags, the form that fromTag parses back, so positions
     * survive a round trip.
     */
    public ListTag writeNbt() {
        ListTag tag = new ListTag();
        for (ResourceLocation id : this.ids) {
            tag.add(StringTag.m_129297_(id.toString()));
        }
        return tag;
    }
}
