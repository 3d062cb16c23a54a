// Stand-in for Forge 1.18.2: net.minecraftforge.registries.IForgeRegistry.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

import javax.annotation.Nullable;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface IForgeRegistry<V extends IForgeRegistryEntry<V>> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getRegistryName();

    Class<V> getRegistrySuperType();

    void register(V value);

    @SuppressWarnings("unchecked")
    void registerAll(V... values);

    boolean containsKey(ResourceLocation key);

    boolean containsValue(V value);

    boolean isEmpty();

    @Nullable
    V getValue(ResourceLocation key);

    @Nullable
    ResourceLocation getKey(V value);

    @Nullable
    ResourceLocation getDefaultKey();

    Optional<ResourceKey<V>> getResourceKey(V value);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();

    Set<Map.Entry<ResourceKey<V>, V>> getEntries();

    @Nullable
    ITagManager<V> tags();
}
