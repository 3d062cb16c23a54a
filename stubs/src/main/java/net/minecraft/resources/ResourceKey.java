// Stand-in for Minecraft 1.18.2: net.minecraft.resources.ResourceKey (only what the mod uses).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, ResourceLocation location) {
        return create(registry.location, location);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> m_135788_(ResourceLocation location) {
        return create(net.minecraft.core.Registry.ROOT_REGISTRY_NAME, location);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> create(ResourceLocation registryName, ResourceLocation location) {
        String key = (registryName + ":" + location).intern();
        return (ResourceKey<T>) VALUES.computeIfAbsent(key, k -> new ResourceKey<>(registryName, location));
    }

    public ResourceLocation m_135782_() {
        return this.location;
    }

    public ResourceLocation location() {
        return this.location;
    }

    public ResourceLocation getRegistryName() {
        return this.registryName;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + this.registryName + " / " + this.location + "]";
    }
}
