// Stand-in for Minecraft 1.18.2: net.minecraft.core.RegistryAccess (only what the mod uses).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    /**
     * Not in the game's class; here lookups find only registries added by put.
     */
    public <E> void put(ResourceKey<? extends Registry<E>> key, Registry<E> registry) {
        this.registries.put(key, registry);
    }

    /** ownedRegistry */
    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) this.registries.get(key));
    }

}
