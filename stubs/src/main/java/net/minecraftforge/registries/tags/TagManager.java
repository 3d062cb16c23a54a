// Stand-in for Forge 1.18.2: the tag manager behind IForgeRegistry.tags(). Tag contents are bound by whoever
// loads tag data (bind / add); a tag nobody bound is known by name only after getTag and is empty.
package net.minecraftforge.registries.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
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

    // Binds the tags a data folder (e.g. "tags/items") holds, as the game's tag loading does: each file's "values" are
    // entry ids, or "#" and a tag id for that tag's entries.
    public void load(ResourceManager resources, String folder) {
        for (ResourceLocation file : resources.m_6540_(folder, name -> name.endsWith(".json"))) {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(folder.length() + 1, path.length() - ".json".length()));
            List<V> values = new ArrayList<>();
            // Only the top pack's file is read and it replaces the tag, so files of the same name
            // in lower packs are not merged as the game does, and a "replace" field is never read.
            try (Resource resource = resources.m_142591_(file); Reader reader = new InputStreamReader(resource.m_6679_(), StandardCharsets.UTF_8)) {
                for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                    // Each entry must be a plain string: the game also accepts objects with "id"
                    // and "required", which getAsString rejects here; an id the registry lacks is
                    // dropped silently instead of failing the tag.
                    String value = entry.getAsString();
                    if (value.startsWith("#")) {
                        // A "#" reference copies only what that tag holds right now, so a tag
                        // loaded by a later file adds nothing, while the game orders tags by their
                        // references first.
                        this.getTag(this.createTagKey(new ResourceLocation(value.substring(1)))).forEach(values::add);
                    } else if (this.registry.containsKey(new ResourceLocation(value))) {
                        values.add(this.registry.getValue(new ResourceLocation(value)));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            this.bind(this.createTagKey(id), values);
        }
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
