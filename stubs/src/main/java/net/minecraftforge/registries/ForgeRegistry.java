// Stand-in for Forge 1.18.2: net.minecraftforge.registries.ForgeRegistry. Entries are stored in one
// net.minecraft.core.Registry: the vanilla one when given, so vanilla and Forge lookups see the same entries.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;
import net.minecraftforge.registries.tags.TagManager;

import javax.annotation.Nullable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ForgeRegistry<V extends IForgeRegistryEntry<V>> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Class<V> superType;
    private final Registry<V> store;
    private final ResourceLocation defaultKey;
    private final TagManager<V> tags;
    // Numeric ids (network ids), given in registration order.
    private final List<V> byId = new ArrayList<>();
    private final Map<V, Integer> ids = new IdentityHashMap<>();

    public ForgeRegistry(ResourceLocation name, Class<V> superType, @Nullable ResourceLocation defaultKey, @Nullable Registry<V> vanilla) {
        this.key = ResourceKey.m_135788_(name);
        this.superType = superType;
        this.defaultKey = defaultKey;
        this.store = vanilla != null ? vanilla : new Registry<V>(this.key) {
        };
        this.tags = new TagManager<>(this);
    }

    // The net.minecraft registry holding this registry's entries.
    public Registry<V> getVanillaRegistry() {
        return this.store;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return this.key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return this.key.m_135782_();
    }

    @Override
    public Class<V> getRegistrySuperType() {
        return this.superType;
    }

    @Override
    public synchronized void register(V value) {
        if (value == null) {
            throw new NullPointerException("Can't add null-object to the registry " + this.getRegistryName());
        }
        ResourceLocation name = value.getRegistryName();
        if (name == null) {
            throw new NullPointerException("Can't use a null-name for the registry, object " + value + " (" + value.getClass().getName() + ") in " + this.getRegistryName());
        }
        V existing = this.store.m_7745_(name);
        if (existing == value) {
            return;
        }
        if (existing != null) {
            throw new IllegalArgumentException("The name " + name + " has been registered twice, for " + existing + " and " + value + " in " + this.getRegistryName());
        }
        if (this.store.m_7981_(value) != null) {
            throw new IllegalArgumentException("The object " + value + " has been registered twice for " + this.store.m_7981_(value) + " and " + name + " in " + this.getRegistryName());
        }
        this.store.register(name, value);
        this.ids.put(value, this.byId.size());
        this.byId.add(value);
    }

    @SafeVarargs
    @Override
    public final void registerAll(V... values) {
        for (V value : values) {
            this.register(value);
        }
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return key != null && this.store.m_7804_(key);
    }

    @Override
    public boolean containsValue(V value) {
        return value != null && this.store.m_7981_(value) != null;
    }

    @Override
    public boolean isEmpty() {
        return this.store.m_6566_().isEmpty();
    }

    @Nullable
    @Override
    public V getValue(ResourceLocation key) {
        V value = key == null ? null : this.store.m_7745_(key);
        if (value == null && this.defaultKey != null) {
            value = this.store.m_7745_(this.defaultKey);
        }
        return value;
    }

    @Nullable
    @Override
    public ResourceLocation getKey(V value) {
        ResourceLocation key = value == null ? null : this.store.m_7981_(value);
        return key == null ? this.defaultKey : key;
    }

    @Nullable
    @Override
    public ResourceLocation getDefaultKey() {
        return this.defaultKey;
    }

    @Override
    public Optional<ResourceKey<V>> getResourceKey(V value) {
        ResourceLocation key = value == null ? null : this.store.m_7981_(value);
        return key == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(this.key, key));
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(this.store.m_6566_()));
    }

    @Override
    public Collection<V> getValues() {
        List<V> values = new ArrayList<>();
        for (V value : this.store) {
            values.add(value);
        }
        return Collections.unmodifiableList(values);
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> entries = new LinkedHashSet<>();
        for (ResourceLocation name : this.store.m_6566_()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.m_135785_(this.key, name), this.store.m_7745_(name)));
        }
        return Collections.unmodifiableSet(entries);
    }

    // The numeric id of an entry, or -1 when it is not registered here.
    public int getID(V value) {
        Integer id = value == null ? null : this.ids.get(value);
        if (id == null && value != null && this.containsValue(value)) {
            synchronized (this) {
                id = this.ids.computeIfAbsent(value, v -> {
                    this.byId.add(v);
                    return this.byId.size() - 1;
                });
            }
        }
        // An unregistered value gives -1 here even when the registry has a default key, whereas
        // Forge gives the id of the default entry instead.
        return id == null ? -1 : id;
    }

    public int getID(ResourceLocation name) {
        return this.getID(this.containsKey(name) ? this.store.m_7745_(name) : null);
    }

    @Nullable
    public V getValue(int id) {
        // An id out of range gives null here, whereas a defaulted Forge registry returns its
        // default entry.
        return id >= 0 && id < this.byId.size() ? this.byId.get(id) : null;
    }

    @Override
    public ITagManager<V> tags() {
        return this.tags;
    }

    @Override
    public Iterator<V> iterator() {
        return this.getValues().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + this.getRegistryName() + "]";
    }
}
