// Stand-in for Forge 1.18.2: net.minecraftforge.registries.tags.ITag.
package net.minecraftforge.registries.tags;

import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.IForgeRegistryEntry;

import java.util.stream.Stream;

public interface ITag<V extends IForgeRegistryEntry<V>> extends Iterable<V> {
    TagKey<V> getKey();

    boolean isBound();

    boolean isEmpty();

    int size();

    boolean contains(V value);

    Stream<V> stream();
}
