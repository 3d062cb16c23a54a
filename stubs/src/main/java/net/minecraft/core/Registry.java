// Stand-in for Minecraft 1.18.2: net.minecraft.core.Registry (only what the mod uses).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public abstract class Registry<T> implements Iterable<T> {
    public static final ResourceLocation ROOT_REGISTRY_NAME = new ResourceLocation("root");
    /** DIMENSION_REGISTRY */
    public static final ResourceKey<Registry<net.minecraft.world.level.Level>> f_122819_ = ResourceKey.m_135788_(new ResourceLocation("dimension"));

    /** POTION */
    public static final Registry<net.minecraft.world.item.alchemy.Potion> f_122828_ = view(m_122978_("potion"),
            () -> java.util.List.of(net.minecraft.world.item.alchemy.Potions.f_43598_, net.minecraft.world.item.alchemy.Potions.f_43586_),
            net.minecraft.world.item.alchemy.Potion::getRegistryName);
    /** PARTICLE_TYPE */
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> f_122829_ = view(m_122978_("particle_type"),
            () -> net.minecraftforge.registries.ForgeRegistries.PARTICLE_TYPES.getValues(),
            net.minecraft.core.particles.ParticleType::getRegistryName);
    /** LOOT_CONDITION_TYPE */
    public static final Registry<net.minecraft.world.level.storage.loot.predicates.LootItemConditionType> f_122877_ =
            new Registry<>(m_122978_("loot_condition_type")) {};

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byName = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    protected Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    private static <T> ResourceKey<Registry<T>> m_122978_(String name) {
        return ResourceKey.m_135788_(new ResourceLocation(name));
    }

    /** A registry that reads its entries from elsewhere (the values the host already holds). */
    public static <T> Registry<T> view(ResourceKey<? extends Registry<T>> key, java.util.function.Supplier<Iterable<? extends T>> values,
                                       java.util.function.Function<T, ResourceLocation> names) {
        return new Registry<>(key) {
            @Override
            public T m_7745_(ResourceLocation name) {
                for (T value : values.get()) {
                    if (name.equals(names.apply(value))) {
                        return value;
                    }
                }
                // An unknown name gives null; Minecraft's potion registry is a defaulted one and
                // gives its default potion instead.
                return null;
            }

            @Override
            public ResourceLocation m_7981_(T value) {
                return names.apply(value);
            }

            @Override
            public java.util.Set<ResourceLocation> m_6566_() {
                java.util.Set<ResourceLocation> keys = new java.util.LinkedHashSet<>();
                values.get().forEach(v -> keys.add(names.apply(v)));
                return keys;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Iterator<T> iterator() {
                return ((Iterable<T>) values.get()).iterator();
            }
        };
    }

    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation name, T value) {
        return registry.register(name, value);
    }

    public <V extends T> V register(ResourceLocation name, V value) {
        this.byName.put(name, value);
        this.byValue.put(value, name);
        return value;
    }

    public T m_7745_(ResourceLocation name) {
        return this.byName.get(name);
    }

    public Optional<T> m_6612_(ResourceLocation name) {
        return Optional.ofNullable(this.m_7745_(name));
    }

    public ResourceLocation m_7981_(T value) {
        return this.byValue.get(value);
    }

    public boolean m_7804_(ResourceLocation name) {
        return this.m_7745_(name) != null;
    }

    public java.util.Set<ResourceLocation> m_6566_() {
        return java.util.Collections.unmodifiableSet(this.byName.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        return this.byName.values().iterator();
    }
}
