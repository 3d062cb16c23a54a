// Stand-in for Forge 1.18.2: net.minecraftforge.registries.RegistryManager (all registries, in the order their
// registry events fire: blocks, items, then the rest in creation order).
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();

    private final Map<ResourceLocation, ForgeRegistry<?>> registries = new LinkedHashMap<>();

    public synchronized <V extends IForgeRegistryEntry<V>> ForgeRegistry<V> add(ForgeRegistry<V> registry) {
        if (this.registries.containsKey(registry.getRegistryName())) {
            throw new IllegalArgumentException("Attempted to register a registry twice: " + registry.getRegistryName());
        }
        this.registries.put(registry.getRegistryName(), registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public synchronized <V extends IForgeRegistryEntry<V>> ForgeRegistry<V> getRegistry(ResourceLocation name) {
        ForgeRegistries.init();
        return (ForgeRegistry<V>) this.registries.get(name);
    }

    @SuppressWarnings("unchecked")
    public synchronized <V extends IForgeRegistryEntry<V>> ForgeRegistry<V> getRegistry(Class<? super V> superType) {
        ForgeRegistries.init();
        for (ForgeRegistry<?> registry : this.registries.values()) {
            if (registry.getRegistrySuperType() == superType) {
                return (ForgeRegistry<V>) registry;
            }
        }
        return null;
    }

    public synchronized List<ForgeRegistry<?>> getRegistries() {
        ForgeRegistries.init();
        List<ForgeRegistry<?>> ordered = new ArrayList<>();
        ForgeRegistry<?> blocks = this.registries.get(new ResourceLocation("block"));
        ForgeRegistry<?> items = this.registries.get(new ResourceLocation("item"));
        if (blocks != null) {
            ordered.add(blocks);
        }
        if (items != null) {
            ordered.add(items);
        }
        for (ForgeRegistry<?> registry : this.registries.values()) {
            if (registry != blocks && registry != items) {
                ordered.add(registry);
            }
        }
        return ordered;
    }
}
