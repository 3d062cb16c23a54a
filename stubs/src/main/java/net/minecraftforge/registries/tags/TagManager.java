// Stand-in for Forge 1.18.2: the tag manager behind IForgeRegistry.tags(). Tag contents are bound by whoever
// loads tag data (bind / add); a tag nobody bound is known by name only after getTag and is empty.
package net.minecraftforge.registries.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class TagManager<V extends IForgeRegistryEntry<V>> implements ITagManager<V> {
    private final IForgeRegistry<V> registry;
    private final Map<TagKey<V>, Tag> tags = new LinkedHashMap<>();

    public TagManager(IForgeRegistry<V> registry) {
        this.registry = registry;
    }

    @Override
    public synchronized ITag<V> getTag(TagKey<V> name) {
        return this.tags.computeIfAbsent(name, Tag::new);
    }

    @Override
    public synchronized boolean isKnownTagName(TagKey<V> name) {
        Tag tag = this.tags.get(name);
        return tag != null && tag.bound;
    }

    @Override
    public synchronized Stream<TagKey<V>> getTagNames() {
        List<TagKey<V>> names = new ArrayList<>();
        for (Tag tag : this.tags.values()) {
            if (tag.bound) {
                names.add(tag.key);
            }
        }
        return names.stream();
    }

    @Override
    public TagKey<V> createTagKey(ResourceLocation location) {
        return TagKey.m_203882_(this.registry.getRegistryKey(), location);
    }

    @Override
    public synchronized Stream<ITag<V>> stream() {
        List<ITag<V>> list = new ArrayList<>();
        for (Tag tag : this.tags.values()) {
            if (tag.bound) {
                list.add(tag);
            }
        }
        return list.stream();
    }

    @Override
    public Iterator<ITag<V>> iterator() {
        return this.stream().iterator();
    }

    // Replaces the contents of a tag (as tag data loading does).
    public synchronized void bind(TagKey<V> name, Collection<V> values) {
        Tag tag = this.tags.computeIfAbsent(name, Tag::new);
        tag.values.clear();
        tag.values.addAll(values);
        tag.bound = true;
    }

    // Adds entries to a tag, binding it.
    @SafeVarargs
    public final synchronized void add(TagKey<V> name, V... values) {
        Tag tag = this.tags.computeIfAbsent(name, Tag::new);
        Collections.addAll(tag.values, values);
        tag.bound = true;
    }

    // The bound tags holding the value.
    public synchronized Stream<TagKey<V>> getReverseTags(V value) {
        List<TagKey<V>> names = new ArrayList<>();
        for (Tag tag : this.tags.values()) {
            if (tag.values.contains(value)) {
                names.add(tag.key);
            }
        }
        return names.stream();
    }

    public synchronized void clear() {
        this.tags.clear();
    }

    private final class Tag implements ITag<V> {
        final TagKey<V> key;
        final Set<V> values = new LinkedHashSet<>();
        boolean bound;

        Tag(TagKey<V> key) {
            this.key = key;
        }

        @Override
        public TagKey<V> getKey() {
            return this.key;
        }

        @Override
        public boolean isBound() {
            return this.bound;
        }

        @Override
        public boolean isEmpty() {
            return this.values.isEmpty();
        }

        @Override
        public int size() {
            return this.values.size();
        }

        @Override
        public boolean contains(V value) {
            return this.values.contains(value);
        }

        @Override
        public Stream<V> stream() {
            return new ArrayList<>(this.values).stream();
        }

        @Override
        public Iterator<V> iterator() {
            return new ArrayList<>(this.values).iterator();
        }
    }
}
