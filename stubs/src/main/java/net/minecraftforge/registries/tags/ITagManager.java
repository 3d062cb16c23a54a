// Stand-in for Forge 1.18.2: net.minecraftforge.registries.tags.ITagManager.
package net.minecraftforge.registries.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.IForgeRegistryEntry;

import java.util.stream.Stream;

public interface ITagManager<V extends IForgeRegistryEntry<V>> extends Iterable<ITag<V>> {
    ITag<V> getTag(TagKey<V> name);

    boolean isKnownTagName(TagKey<V> name);

    Stream<TagKey<V>> getTagNames();

    TagKey<V> createTagKey(ResourceLocation location);

    Stream<ITag<V>> stream();
}
